/*
 * Adds title-screen shortcuts through an injection at the head of Screen.keyPressed. Only a
 * TitleScreen reacts. The keys replay the intro, open the config screen or the pack selection
 * screen, and Escape stops the intro sound while it plays. A handled key sets the return value to
 * true, which skips the normal key handling. Other keys fall through to it.
 */
package valnonia.reimaginedintro.client.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;

import valnonia.reimaginedintro.client.IntroManager;
import valnonia.reimaginedintro.client.IntroScreen;
import valnonia.reimaginedintro.client.IntroSoundController;
import valnonia.reimaginedintro.client.ModKeybinds;
import valnonia.reimaginedintro.client.config.ModConfigScreen;
import valnonia.reimaginedintro.client.pack.IntroPack;
import valnonia.reimaginedintro.client.pack.IntroPackManager;
import valnonia.reimaginedintro.client.pack.gui.IntroPackSelectionScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Screen.class)
public abstract class ScreenMixin {

    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void onKeyPressed(KeyEvent event, CallbackInfoReturnable<Boolean> cir) {
        // The mixin targets every Screen, so this check limits it to the title screen; the cast
        // through Object is needed for instanceof.
        if ((Object) this instanceof TitleScreen) {
            if (ModKeybinds.REPLAY_INTRO.matches(event)) {
                IntroPack activePack = IntroPackManager.getActivePack();
                // Without an intro the key is not consumed and passes to normal handling.
                if (activePack.hasIntro()) {
                    // State is reset before the new IntroScreen opens so the intro runs from the
                    // start again.
                    IntroManager.resetForReplay();
                    Minecraft.getInstance().gui.setScreen(new IntroScreen());
                    cir.setReturnValue(true);
                }
            } else if (ModKeybinds.OPEN_OPTIONS.matches(event)) {
                Minecraft.getInstance().gui.setScreen(new ModConfigScreen((Screen)(Object)this));
                cir.setReturnValue(true);
            } else if (ModKeybinds.OPEN_PACKS.matches(event)) {
                Minecraft.getInstance().gui.setScreen(new IntroPackSelectionScreen((Screen)(Object)this));
                cir.setReturnValue(true);
            } else if (event.key() == 256) {
                if (IntroSoundController.isPlaying()) {
                    IntroSoundController.stop();
                    cir.setReturnValue(true);
                }
            }
        }
    }
}
