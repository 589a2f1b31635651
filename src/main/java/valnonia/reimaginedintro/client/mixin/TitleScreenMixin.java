package valnonia.reimaginedintro.client.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import java.util.ArrayList;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.LogoRenderer;
import net.minecraft.client.gui.components.PlainTextButton;
import net.minecraft.client.gui.components.SplashRenderer;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import valnonia.reimaginedintro.client.FrameStreamer;
import valnonia.reimaginedintro.client.IntroManager;
import valnonia.reimaginedintro.client.IntroScreen;
import valnonia.reimaginedintro.client.config.ModConfig;
import valnonia.reimaginedintro.client.pack.IntroPackManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Priority 2000 is above the Mixin default of 1000.
 */
@Mixin(value = TitleScreen.class, priority = 2000)
public abstract class TitleScreenMixin extends Screen {

    @Shadow private boolean fading;
    @Shadow private long fadeInStart;

    @Unique private boolean reimaginedIntro$fadeChecked;
    @Unique private boolean reimaginedIntro$fadeFromIntroActive;

    protected TitleScreenMixin(Component title) {
        super(title);
    }

    /**
     * Opens the intro screen only on the very first launch.
     * This prevents the intro from reappearing every time the player disconnects or returns to the main menu.
     */
    @Inject(method = "init", at = @At("HEAD"), cancellable = true)
    private void openIntroOnFirstLaunch(CallbackInfo ci) {
        // The flag is set before the config and pack checks, so the intro is tried at most once
        // per session even when it is disabled or the pack has no intro.
        if (!IntroManager.hasPlayed()) {
            IntroManager.setHasPlayed(true);
            if (ModConfig.get().enableIntro && IntroPackManager.getActivePack().hasIntro()) {
                Minecraft.getInstance().gui.setScreen(IntroScreen.fromSplash());
                // Cancelling at HEAD returns from init early, so the TAIL injection below does not
                // run for this instance.
                ci.cancel();
            }
        }
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void removeCopyrightAndFancyMenuWidgets(CallbackInfo ci) {
        if (ModConfig.get().enableTitleScreenLoop && IntroPackManager.getActivePack().hasLoop()) {
            // FancyMenu is not a compile dependency, so its widgets are detected by reflection;
            // plain text buttons (e.g. the copyright line) are removed as well.
            for (GuiEventListener listener : new ArrayList<>(this.children())) {
                if (isSuppressedWidget(listener)) {
                    // The loop walks a copy of children() because removeWidget changes that list
                    // while it is being iterated.
                    this.removeWidget(listener);
                    if (listener instanceof AbstractWidget widget) {
                        // Also hidden, so the widget is not drawn even if a reference to it is
                        // still held somewhere.
                        widget.visible = false;
                    }
                }
            }
        }
    }

    private static boolean isSuppressedWidget(Object listener) {
        if (listener instanceof PlainTextButton) {
            return true;
        }

        // FancyMenu widgets expose their identifier through this method; vanilla elements start with "minecraft_".
        try {
            // Any failure, such as a missing method or an exception thrown by it, counts as "not
            // suppressed". A null or non-String id gives false too.
            Object id = listener.getClass().getMethod("getWidgetIdentifierFancyMenu").invoke(listener);
            return id instanceof String s && s.startsWith("minecraft_");
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Skips the initial delay of the title screen fade-in by backdating its start
     * by 1000ms when it has not been set yet.
     */
    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void eliminateFadeInDelay(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // Zero means the fade start is not set yet. Backdating by 1000 of the 2000 ms gives an
        // elapsedFraction of 0.5 below, which is exactly where the panorama alpha starts rising.
        if (this.fading && this.fadeInStart == 0L) {
            this.fadeInStart = Util.getMillis() - 1000L;
        }
    }

    // While the title screen loop is active, the logo, splash, version text
    // and NeoForge branding are not drawn.

    @WrapWithCondition(
        method = "extractRenderState",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/components/LogoRenderer;extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IF)V"),
        require = 0
    )
    private boolean shouldRenderLogo(LogoRenderer instance, GuiGraphicsExtractor guiGraphics, int width, float alpha) {
        return !ModConfig.get().enableTitleScreenLoop || !IntroPackManager.getActivePack().hasLoop();
    }

    /**
     * require = 0 lets the game start when the target call is absent. The wrap is then simply not
     * applied.
     */
    @WrapWithCondition(
        method = "extractRenderState",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/components/SplashRenderer;extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;ILnet/minecraft/client/gui/Font;F)V"),
        require = 0
    )
    private boolean shouldRenderSplash(SplashRenderer instance, GuiGraphicsExtractor guiGraphics, int width, Font font, float alpha) {
        return !ModConfig.get().enableTitleScreenLoop || !IntroPackManager.getActivePack().hasLoop();
    }

    /**
     * With no ordinal, this wraps every text(Font, String, int, int, int) call inside
     * extractRenderState, not only the version line.
     */
    @WrapWithCondition(
        method = "extractRenderState",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;text(Lnet/minecraft/client/gui/Font;Ljava/lang/String;III)V"),
        require = 0
    )
    private boolean shouldRenderVersionText(GuiGraphicsExtractor instance, Font font, String text, int x, int y, int color) {
        return !ModConfig.get().enableTitleScreenLoop || !IntroPackManager.getActivePack().hasLoop();
    }

    /**
     * These targets are NeoForge classes. With require = 0, a missing call is skipped instead of
     * failing the mixin.
     */
    @WrapWithCondition(
        method = "extractRenderState",
        at = @At(value = "INVOKE", target = "Lnet/neoforged/neoforge/internal/BrandingControl;forEachLine(ZZLjava/util/function/BiConsumer;)V"),
        require = 0
    )
    private boolean shouldRenderNeoForgeBrandingLine(boolean includeMC, boolean reverse, BiConsumer<?, ?> lineConsumer) {
        return !ModConfig.get().enableTitleScreenLoop || !IntroPackManager.getActivePack().hasLoop();
    }

    @WrapWithCondition(
        method = "extractRenderState",
        at = @At(value = "INVOKE", target = "Lnet/neoforged/neoforge/internal/BrandingControl;forEachAboveCopyrightLine(Ljava/util/function/BiConsumer;)V"),
        require = 0
    )
    private boolean shouldRenderNeoForgeBrandingAboveCopyright(BiConsumer<?, ?> lineConsumer) {
        return !ModConfig.get().enableTitleScreenLoop || !IntroPackManager.getActivePack().hasLoop();
    }

    /**
     * After the default Mojang panorama background has been drawn, draw the last
     * intro frame with an alpha that inversely matches the panorama's fade-in.
     * This creates a smooth visual transition:
     *
     * <pre>
     *   Frame alpha = 1 - MojangAlpha  (inverse of the panorama’s fade-in).
     * </pre>
     */
    @Inject(
        method = "extractRenderState",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/gui/screens/TitleScreen;extractPanorama(Lnet/minecraft/client/gui/GuiGraphicsExtractor;F)V",
            shift = At.Shift.AFTER
        )
    )
    private void fadePanoramaFromIntroFrame(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // The title screen loop draws its own background, so no intro fade overlay is drawn on top of it.
        boolean isLoopActive = ModConfig.get().enableTitleScreenLoop && IntroPackManager.getActivePack().hasLoop();
        // renderCustomBackground already covers this case, so an overlay here would be drawn over
        // the loop.
        if (isLoopActive) {
            return;
        }

        if (!this.fading || !IntroPackManager.getActivePack().hasIntro()) {
            return;
        }

        // consumeFadeFromIntro is called only once per screen instance. Later frames reuse the
        // cached result.
        if (!reimaginedIntro$fadeChecked) {
            reimaginedIntro$fadeChecked = true;
            reimaginedIntro$fadeFromIntroActive = IntroManager.consumeFadeFromIntro()
                    && FrameStreamer.hasLoadedFrameTexture();
        }

        // The texture is checked every frame because it can be unloaded mid-fade. Once this is
        // false, it stays false for this screen instance.
        if (!reimaginedIntro$fadeFromIntroActive || !FrameStreamer.hasLoadedFrameTexture()) {
            reimaginedIntro$fadeFromIntroActive = false;
            return;
        }

        // Example: 1500 ms after the start gives a fraction of 0.75 and a mojangAlpha of 0.5. That
        // makes frameAlpha 0.5 and alpha 127. From 2000 ms on, alpha is 0.
        float elapsedFraction = (Util.getMillis() - this.fadeInStart) / 2000f;
        float mojangAlpha = Math.clamp(
                Mth.clampedMap(elapsedFraction, 0.5f, 1.0f, 0.0f, 1.0f),
                0.0f, 1.0f);

        float frameAlpha = 1.0f - mojangAlpha;
        int alpha = (int) (frameAlpha * 255.0f);
        // When alpha reaches zero, the overlay switches off for good on this screen instance.
        if (alpha <= 0) {
            reimaginedIntro$fadeFromIntroActive = false;
            return;
        }

        // A black layer with the same alpha hides the panorama behind the frame, so they fade
        // together.
        guiGraphics.fill(0, 0, this.width, this.height,
                alpha << 24);

        float screenAspect = (float) this.width / this.height;
        float targetAspect = 16f / 9f;
        int texRenderWidth;
        int texRenderHeight;
        int texX;
        int texY;

        // Example: at 2560x1080 the frame is 2560x1440 with texY = -180, cropping top and bottom.
        // At 1280x1024 it is 1820x1024 with texX = -270, cropping the sides.
        if (screenAspect > targetAspect) {
            texRenderWidth = this.width;
            texRenderHeight = (int) (this.width / targetAspect);
            texX = 0;
            texY = (this.height - texRenderHeight) / 2;
        } else {
            texRenderHeight = this.height;
            texRenderWidth = (int) (this.height * targetAspect);
            texX = (this.width - texRenderWidth) / 2;
            texY = 0;
        }

        // White leaves the frame colours unchanged and carries only the alpha.
        int colorWhite = (alpha << 24) | 0xFFFFFF;
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, FrameStreamer.getTextureId(), texX, texY,
                0.0F, 0.0F, texRenderWidth, texRenderHeight, 1, 1, 1, 1, colorWhite);
    }

    /**
     * Draws the background frame on the title screen if Title Screen Loop is enabled.
     */
    @Inject(
        method = "extractRenderState",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/gui/screens/Screen;extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIF)V"
        )
    )
    private void renderCustomBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // This runs before the Screen.extractRenderState call, so widgets are drawn on top of the
        // frame.
        if (ModConfig.get().enableTitleScreenLoop && IntroPackManager.getActivePack().hasLoop()) {
            // Update elapsed time and stream frames
            long elapsed = IntroManager.getElapsedMs();
            // Frames are streamed on every render call while the loop is active.
            FrameStreamer.update(elapsed);

            // Fill background with pure black before drawing the frame so we don't see the default menu background
            guiGraphics.fill(0, 0, this.width, this.height, 0xFF000000);

            // Calculate frame dimensions to keep aspect ratio (16:9)
            float screenAspect = (float) this.width / this.height;
            float targetAspect = 16f / 9f;
            int renderWidth, renderHeight, x, y;

            if (screenAspect > targetAspect) {
                // Screen is wider than 16:9 -> fill the width, crop top and bottom
                renderWidth = this.width;
                renderHeight = (int) (this.width / targetAspect);
                x = 0;
                y = (this.height - renderHeight) / 2;
            } else {
                // Screen is taller than 16:9 -> fill the height, crop the sides
                renderHeight = this.height;
                renderWidth = (int) (this.height * targetAspect);
                x = (this.width - renderWidth) / 2;
                y = 0;
            }

            // UVs from 0 to 1 map the whole texture onto the computed rectangle.
            guiGraphics.blit(
                    FrameStreamer.getTextureId(),
                    x, y, x + renderWidth, y + renderHeight,
                    0, 1, 0, 1
            );
        }
    }
}
