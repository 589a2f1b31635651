package valnonia.reimaginedintro.client.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

import valnonia.reimaginedintro.client.config.ModConfig;
import valnonia.reimaginedintro.client.config.ModConfigScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(OptionsScreen.class)
public abstract class OptionsScreenMixin extends Screen {

    protected OptionsScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void addIntroOptionsButton(CallbackInfo ci) {
        // The top right corner is clear of the screen's own widgets. ModConfigScreen gets this
        // screen as its parent, so its Done button comes back here.
        if (ModConfig.get().showOptionsButton) {
            this.addRenderableWidget(Button.builder(Component.literal("Reimagined Intro..."),
                    b -> Minecraft.getInstance().gui.setScreen(new ModConfigScreen(this)))
                .bounds(this.width - 115, 5, 110, 20).build());
        }
    }
}
