/*
 * Changes the loading overlay when the intro is enabled and the active pack has one. The Mojang
 * logo blit is skipped and the progress bar is moved to the vertical centre in its place. When the
 * overlay starts fading out while an IntroScreen is the current screen, a 250 ms handoff begins.
 * The bar is pushed to full while it fades, then the overlay is removed, the intro is started and
 * the screen draws that frame. The handoff start time is shared: the HEAD injection records it on
 * the first handoff frame, and the progress-bar wrapper reads it to work out how far the fade has
 * gone.
 */
package valnonia.reimaginedintro.client.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import valnonia.reimaginedintro.client.IntroManager;
import valnonia.reimaginedintro.client.IntroScreen;
import valnonia.reimaginedintro.client.config.ModConfig;
import valnonia.reimaginedintro.client.pack.IntroPackManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LoadingOverlay.class)
public abstract class LoadingOverlayMixin {
    /**
     * Length in milliseconds of the bar fade before the overlay is removed.
     */
    private static final long INTRO_BAR_FADE_MS = 250;

    @Shadow
    @Final
    private Minecraft minecraft;

    @Shadow
    protected long fadeOutStart;

    @Shadow
    private float currentProgress;

    @Unique
    private long reimaginedIntro$handoffStartMs = -1L;

    /**
     * True only when the config enables the intro and the active pack has one; it controls both
     * hiding the logo and centring the bar.
     */
    private static boolean shouldSuppressMojangLogo() {
        return ModConfig.get().enableIntro && IntroPackManager.getActivePack().hasIntro();
    }

    @Unique
    private boolean reimaginedIntro$isHandingOffToIntro() {
        // Requires that fadeOutStart has moved past -1, that the current screen is an IntroScreen,
        // and that the logo is suppressed.
        return this.fadeOutStart > -1L && this.minecraft.gui.screen() instanceof IntroScreen && shouldSuppressMojangLogo();
    }

    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void handOffToIntroWhenBarFaded(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a, CallbackInfo ci) {
        if (!reimaginedIntro$isHandingOffToIntro()) {
            return;
        }

        long now = Util.getMillis();
        // The first handoff frame records its time as the start of the fade.
        if (reimaginedIntro$handoffStartMs == -1L) {
            reimaginedIntro$handoffStartMs = now;
        }

        // Before 250 ms the overlay keeps drawing, with the bar wrapper fading it; afterwards it
        // is removed and the intro starts.
        if (now - reimaginedIntro$handoffStartMs >= INTRO_BAR_FADE_MS) {
            this.minecraft.gui.setOverlay(null);
            IntroManager.startIntro();

            Screen current = this.minecraft.gui.screen();
            // Cancelling skips the overlay's own drawing, so the current screen is drawn directly
            // to keep this frame from coming out empty.
            if (current != null) {
                current.extractRenderStateWithTooltipAndSubtitles(graphics, mouseX, mouseY, a);
            }
            ci.cancel();
        }
    }

    /**
     * Returning false skips this blit, hiding the logo; the descriptor matches only the blit
     * overload that ends with a tint int.
     */
    @WrapWithCondition(method = "extractRenderState", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;blit(Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIFFIIIIIII)V"))
    private boolean shouldRenderMojangLogo(GuiGraphicsExtractor instance, RenderPipeline pipeline, Identifier texture, int x0, int y0, float u0, float v0, int width, int height, int uWidth, int vHeight, int textureWidth, int textureHeight, int tintColor) {
        return !shouldSuppressMojangLogo();
    }

    @WrapOperation(method = "extractRenderState", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/screens/LoadingOverlay;extractProgressBar(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIIIF)V"))
    private void centerProgressBarWhenLogoHidden(LoadingOverlay instance, GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, float fade, Operation<Void> original) {
        if (reimaginedIntro$isHandingOffToIntro()) {
            // If the HEAD injection has not yet recorded a start, now is used, which gives t = 0.
            long start = reimaginedIntro$handoffStartMs > -1L ? reimaginedIntro$handoffStartMs : Util.getMillis();
            // t runs from 0 to 1 over 250 ms. Progress is raised to at least 2.5t, so the bar is
            // full by 100 ms, and fade is (1-t)², e.g. at 125 ms t = 0.5 and fade = 0.25.
            float t = Mth.clamp((float) (Util.getMillis() - start) / INTRO_BAR_FADE_MS, 0.0f, 1.0f);
            this.currentProgress = Math.max(this.currentProgress, Mth.clamp(t * 2.5f, 0.0f, 1.0f));
            fade = (1.0f - t) * (1.0f - t);
        }

        // Centres the bar while keeping its height, e.g. guiHeight 240 with a 10 px bar gives y0 =
        // 115 and y1 = 125.
        if (shouldSuppressMojangLogo()) {
            int barHeight = y1 - y0;
            int centerY = graphics.guiHeight() / 2;
            y0 = centerY - barHeight / 2;
            y1 = y0 + barHeight;
        }
        original.call(instance, graphics, x0, y0, x1, y1, fade);
    }
}
