/*
 * Full-screen intro player. On each render it reads the elapsed time from IntroManager and feeds
 * it to FrameStreamer, clamped to the intro length, so this screen never moves into the loop
 * phase. It then draws the current frame over a background fill, fades in from black, shows a skip
 * hint, and reports the finish to IntroManager. Escape triggers IntroManager.skip. The fromSplash
 * variant keeps the splash colour behind the frame, and while the loading overlay is still up it
 * only prepares the frame texture instead of starting the intro.
 */
package valnonia.reimaginedintro.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import valnonia.reimaginedintro.client.config.ModConfig;
import valnonia.reimaginedintro.client.pack.IntroPack;
import valnonia.reimaginedintro.client.pack.IntroPackManager;

public class IntroScreen extends Screen {

    /**
     * When null, IntroManager keeps whatever return screen it already holds.
     */
    private final Screen returnScreen;
    /**
     * False only for fromSplash, which swaps the black background for the splash colour and skips
     * the fade-in overlay.
     */
    private final boolean fadeFromBlack;

    public IntroScreen() {
        this(null, true);
    }

    public IntroScreen(Screen returnScreen) {
        this(returnScreen, true);
    }

    private IntroScreen(Screen returnScreen, boolean fadeFromBlack) {
        super(Component.literal("Reimagined Intro"));
        this.returnScreen = returnScreen;
        this.fadeFromBlack = fadeFromBlack;
    }

    /**
     * Creates an IntroScreen that visually continues from the vanilla
     * Mojang splash color background instead of fading from black.
     */
    public static IntroScreen fromSplash() {
        return new IntroScreen(null, false);
    }

    private static int getSplashBackgroundColor() {
        // The darkMojangStudiosBackground option selects black; otherwise the splash red is used.
        return Boolean.TRUE.equals(Minecraft.getInstance().options.darkMojangStudiosBackground().get())
                ? 0xFF000000 : 0xFFEF323D;
    }

    @Override
    protected void init() {
        super.init();
        Minecraft mc = Minecraft.getInstance();
        if (returnScreen != null) {
            IntroManager.setReturnScreen(returnScreen);
        }
        // While handing off from the splash's LoadingOverlay, keep the overlay and only
        // prepare the frame texture; otherwise drop the overlay and start the intro.
        if (fadeFromBlack || !(mc.gui.overlay() instanceof LoadingOverlay)) {
            mc.gui.setOverlay(null);
            IntroManager.startIntro();
        } else {
            FrameStreamer.init();
        }
    }

    // Intentionally empty — the background is drawn in extractRenderState.
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        long elapsed = IntroManager.getElapsedMs();
        long introDuration = FrameStreamer.getIntroTotalDurationMs();

        // renderElapsed is clamped to the intro length, so the streamer keeps showing the last
        // intro frame rather than entering the loop.
        boolean finished = elapsed >= introDuration;
        long renderElapsed = finished ? introDuration : elapsed;
        FrameStreamer.update(renderElapsed);

        // Painted first, so the background colour shows whenever the method returns before drawing
        // a frame.
        guiGraphics.fill(0, 0, this.width, this.height,
                fadeFromBlack ? 0xFF000000 : getSplashBackgroundColor());

        IntroPack pack = IntroPackManager.getActivePack();
        if (pack == null || !pack.hasIntro() || FrameStreamer.getIntroFrameCount() <= 0) return;

        float screenAspect = (float) this.width / this.height;
        float targetAspect = 16.0f / 9.0f;

        int renderWidth;
        int renderHeight;
        int x;
        int y;

        // Cover scaling at 16:9. On a wider screen the frame fills the width and is cropped top
        // and bottom: a 1000x400 screen gives renderHeight 562 and y -81. A narrower screen fills
        // the height and is cropped at the sides.
        if (screenAspect > targetAspect) {
            renderWidth = this.width;
            renderHeight = (int) (this.width / targetAspect);
            x = 0;
            y = (this.height - renderHeight) / 2;
        } else {
            renderHeight = this.height;
            renderWidth = (int) (this.height * targetAspect);
            x = (this.width - renderWidth) / 2;
            y = 0;
        }

        // UV 0 to 1 on both axes stretches the whole frame texture over the computed rectangle.
        guiGraphics.blit(FrameStreamer.getTextureId(), x, y, x + renderWidth, y + renderHeight, 0, 1, 0, 1);

        if (fadeFromBlack && elapsed < 400) {
            // The black overlay's alpha falls from 255 at 0 ms to 0 at 400 ms; at 100 ms the
            // progress is 0.75, giving alpha 191.
            float fadeProgress = 1.0f - (elapsed / 400.0f);
            int alpha = (int) (Math.clamp(fadeProgress, 0, 1) * 255.0f);
            if (alpha > 0) {
                guiGraphics.fill(0, 0, this.width, this.height, (alpha << 24));
            }
        }

        // The hint appears after 1.5 s when enabled in the config, drawn in white at alpha 0x66
        // near the bottom-right corner.
        if (ModConfig.get().showSkipPrompt && elapsed > 1500) {
            Component skipPrompt = Component.literal("ESC to skip");
            int textWidth = this.font.width(skipPrompt);
            guiGraphics.text(this.font, skipPrompt, this.width - textWidth - 16, this.height - 20, 0x66FFFFFF);
        }

        // The finish check runs after drawing, so the final frame is rendered before IntroManager
        // switches screens.
        if (finished) {
            IntroManager.onIntroFinished();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // 256 is GLFW's Escape key.
        if (event.key() == 256) {
            IntroManager.skip();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Returning false stops the default Escape close, so Escape reaches keyPressed and skips the
     * intro instead.
     */
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
