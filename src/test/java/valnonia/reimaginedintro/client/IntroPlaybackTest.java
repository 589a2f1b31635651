/*
 * Drives IntroScreen, IntroManager and FrameStreamer against a freshly built pack, and reads which
 * frame is shown from one pixel of the frame texture. At 2 fps each frame lasts 500 ms: intro
 * frame 1 covers 0 to 500 ms, frame 2 covers 500 to 1000 ms and frame 3 covers 1000 to 1500 ms.
 * Before each test the game is reset, the clip pack is made active and the intro volume is set to
 * 0.5.
 */
package valnonia.reimaginedintro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SoundInstance;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import valnonia.reimaginedintro.ReimaginedIntro;
import valnonia.reimaginedintro.TestGame;
import valnonia.reimaginedintro.client.pack.IntroPackManager;
import valnonia.reimaginedintro.client.pack.gui.IntroPackSelectionScreen;

/** A pack at 2 fps with three intro frames (1.5 s) and two loop frames, each frame one colour. */
class IntroPlaybackTest {
    private final Minecraft minecraft = Minecraft.getInstance();

    @BeforeEach
    void activateClipPack() throws Exception {
        TestGame.reset();
        TestGame.folderPack(TestGame.DIR.resolve("intros/clip"), "clip", "1.0.0", 2, 3, 2, 64, 36);
        TestGame.writeConfig("{\"introVolume\": 0.5}");
        // The pack was written after reset's scan, so it is only found after this second scan.
        IntroPackManager.reloadPacks();
        IntroPackManager.setActivePack(IntroPackManager.getPack("clip"));
    }

    private int shownPixel() {
        // Any pixel inside the 64x36 frame would do, since each frame is one colour.
        DynamicTexture texture = (DynamicTexture) minecraft.getTextureManager().getTexture(FrameStreamer.TEXTURE_ID);
        return texture.getPixels().getPixel(10, 10);
    }

    private static void sleepUntil(long startMs, long elapsedMs) throws InterruptedException {
        // The target is an absolute time from start, so time spent in setup and rendering counts
        // toward it. A point already passed means no sleep.
        Thread.sleep(Math.max(0, startMs + elapsedMs - System.currentTimeMillis()));
    }

    @Test
    void introShowsTheFrameForTheElapsedTimeAndEscSkipsToTitleScreenAndStopsSound() throws Exception {
        // start is taken before the intro clock begins, so waking at 750 ms lands inside frame 2's
        // window of 500 to 1000 ms with 250 ms to spare on either side.
        long start = System.currentTimeMillis();
        IntroManager.resetForReplay();
        minecraft.gui.setScreen(new IntroScreen());

        List<SoundInstance> playing = minecraft.getSoundManager().getPlayingSounds();
        assertEquals(1, playing.size());
        assertEquals(ReimaginedIntro.INTRO_SOUND_ID, playing.get(0).getIdentifier());
        // The sound's volume comes from the config's introVolume.
        assertEquals(0.5f, playing.get(0).getVolume());

        TestGame.render();
        assertEquals(TestGame.color(false, 1), shownPixel());
        sleepUntil(start, 750);
        TestGame.render();
        assertEquals(TestGame.color(false, 2), shownPixel());

        // Key code 256 is GLFW's Escape key.
        TestGame.screen().keyPressed(new KeyEvent(256, 0, 0));

        assertInstanceOf(TitleScreen.class, TestGame.screen());
        assertTrue(minecraft.getSoundManager().getPlayingSounds().isEmpty());
        // Skipping leaves a fade pending that consumeFadeFromIntro reports.
        assertTrue(IntroManager.consumeFadeFromIntro());
    }

    @Test
    void introEndGoesToTheReturnScreen() throws Exception {
        Screen packs = new IntroPackSelectionScreen(null);
        minecraft.gui.setScreen(packs);
        IntroManager.resetForReplay();
        minecraft.gui.setScreen(new IntroScreen(packs));
        // start is taken after the intro opens, so 1600 ms is at least 100 ms past the 1500 ms
        // intro.
        long start = System.currentTimeMillis();

        assertFalse(TestGame.render().contains("ESC to skip"));
        assertInstanceOf(IntroScreen.class, TestGame.screen());
        sleepUntil(start, 1600);
        // The render that crosses the end still draws the prompt text, and afterwards the return
        // screen is current, so the switch happens inside that render.
        assertTrue(TestGame.render().contains("ESC to skip"));

        assertSame(packs, TestGame.screen());
        // The last intro frame is still in the texture after the switch.
        assertEquals(TestGame.color(false, 3), shownPixel());
    }

    @Test
    void fromTheSplashTheIntroKeepsTheLoadingOverlayForTheHandOff() {
        minecraft.gui.setOverlay(new LoadingOverlay(minecraft));
        minecraft.gui.setScreen(IntroScreen.fromSplash());

        // fromSplash leaves the loading overlay in place, while a plain IntroScreen clears it.
        assertInstanceOf(LoadingOverlay.class, minecraft.gui.overlay());
        assertEquals(TestGame.color(false, 1), shownPixel());

        minecraft.gui.setScreen(new IntroScreen());
        assertNull(minecraft.gui.overlay());
    }

    @Test
    void nothingPlaysAtZeroIntroVolume() throws Exception {
        // writeConfig reloads the config, so the zero volume applies before the replay starts.
        TestGame.writeConfig("{\"introVolume\": 0.0}");

        IntroManager.resetForReplay();

        assertTrue(minecraft.getSoundManager().getPlayingSounds().isEmpty());
    }

    @Test
    void pastTheIntroTheLoopFramesPlayAndWrap() {
        long introMs = FrameStreamer.getIntroTotalDurationMs();

        // The loop is timed from the intro's end: +0 ms shows loop frame 1, +500 ms shows frame 2,
        // and +1000 ms wraps back to frame 1, because two frames span 1000 ms.
        FrameStreamer.update(introMs);
        assertEquals(TestGame.color(true, 1), shownPixel());
        FrameStreamer.update(introMs + 500);
        assertEquals(TestGame.color(true, 2), shownPixel());
        FrameStreamer.update(introMs + 1000);
        assertEquals(TestGame.color(true, 1), shownPixel());
        assertTrue(FrameStreamer.isLooping());
    }

    @Test
    void aPackSelectedDuringTheLoopShowsItsOwnLoopFrame() throws Exception {
        FrameStreamer.update(FrameStreamer.getIntroTotalDurationMs());
        assertTrue(FrameStreamer.isLooping());
        TestGame.folderPack(TestGame.DIR.resolve("intros/still"), "still", "1.0.0", 2, 2, 1, 64, 36);
        IntroPackManager.reloadPacks();
        IntroPackManager.setActivePack(IntroPackManager.getPack("still"));

        // 100 ms into the loop, the new pack's single loop frame is shown.
        FrameStreamer.update(FrameStreamer.getIntroTotalDurationMs() + 100);

        assertEquals(TestGame.color(true, 1), shownPixel());
    }

    @Test
    void afterAOneFrameIntroEndsTheTitleScreenShowsTheLoopFrame() throws Exception {
        // At 10 fps one intro frame lasts 100 ms, so after sleeping 150 ms the next render has
        // already moved on to the title screen.
        TestGame.folderPack(TestGame.DIR.resolve("intros/blink"), "blink", "1.0.0", 10, 1, 1, 64, 36);
        IntroPackManager.reloadPacks();
        IntroPackManager.setActivePack(IntroPackManager.getPack("blink"));
        IntroManager.resetForReplay();
        minecraft.gui.setScreen(new IntroScreen());
        Thread.sleep(150);

        TestGame.render();
        assertInstanceOf(TitleScreen.class, TestGame.screen());
        // Updating at the intro manager's own elapsed time puts the streamer in the loop.
        FrameStreamer.update(IntroManager.getElapsedMs());

        assertEquals(TestGame.color(true, 1), shownPixel());
    }

    @Test
    void overlayOfTheActivePackIsRegisteredAndDroppedOnSwitch() {
        assertEquals(PanoramaOverlayManager.OVERLAY_ID, PanoramaOverlayManager.getOverlayTextureId());
        DynamicTexture overlay = (DynamicTexture) minecraft.getTextureManager().getTexture(PanoramaOverlayManager.OVERLAY_ID);
        assertEquals(40, overlay.getPixels().getWidth());
        // The overlay is the active pack's 40x30 file, read back pixel for pixel.
        assertEquals(0xFF123456, overlay.getPixels().getPixel(5, 5));
        assertTrue(overlay.isBlur());

        IntroPackManager.setActivePack(null);

        // Switching away releases the old texture's pixels, and the same id is registered again
        // for the built-in overlay, which is 64 wide.
        assertNull(overlay.getPixels());
        assertEquals(PanoramaOverlayManager.OVERLAY_ID, PanoramaOverlayManager.getOverlayTextureId());
        DynamicTexture builtIn = (DynamicTexture) minecraft.getTextureManager().getTexture(PanoramaOverlayManager.OVERLAY_ID);
        assertEquals(64, builtIn.getPixels().getWidth());
    }
}
