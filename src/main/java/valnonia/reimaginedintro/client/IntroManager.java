/*
 * Tracks intro playback on the client: a start timestamp from which elapsed time is measured,
 * played and skipped flags, and the screen to open afterwards. startIntro starts the clock, the
 * frame streamer and the sound. skip and onIntroFinished both backdate the start so elapsed time
 * equals the intro length, show the last intro frame, and then open either a stored return screen
 * or a new title screen. In the title-screen case they set a fade flag that consumeFadeFromIntro
 * hands out once. resetForReplay clears the state and calls startIntro again.
 */
package valnonia.reimaginedintro.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

import valnonia.reimaginedintro.ReimaginedIntro;
import valnonia.reimaginedintro.client.pack.IntroPack;
import valnonia.reimaginedintro.client.pack.IntroPackManager;

public class IntroManager {
    /**
     * -1 means the intro has not started. startIntro only acts at -1, and getElapsedMs
     * force-starts from it.
     */
    private static long startTimeMs = -1;
    private static boolean hasPlayed = false;
    private static boolean skipped = false;
    /**
     * Set only when a title screen is opened after the intro; consumeFadeFromIntro reads it and
     * clears it.
     */
    private static boolean pendingFadeFromIntro = false;
    /** Screen to return to after intro/video completes. */
    private static Screen returnScreen = null;

    /**
     * Set the screen to return to after the video finishes
     * instead of opening the title screen.
     */
    public static synchronized void setReturnScreen(Screen screen) {
        returnScreen = screen;
    }

    public static Screen getReturnScreen() {
        return returnScreen;
    }

    public static synchronized void startIntro() {
        // Only the first call after a reset starts playback, so later calls do not restart the
        // clock or the sound.
        if (startTimeMs == -1) {
            IntroPack activePack = IntroPackManager.getActivePack();

            // Skip directly to TitleScreen if the active pack has no intro clips to play.
            if (activePack == null || !activePack.hasIntro()) {
                ReimaginedIntro.LOGGER.info(
                        "[ReimaginedIntro] Active pack has no intro animation. Skipping directly to TitleScreen.");
                // With no intro to play, the intro counts as played and skipped. A stored return
                // screen is opened and cleared; if none is stored, the current screen is left
                // unchanged.
                hasPlayed = true;
                skipped = true;
                if (returnScreen != null) {
                    Screen back = returnScreen;
                    returnScreen = null;
                    Minecraft.getInstance().gui.setScreen(back);
                }
                return;
            }

            ReimaginedIntro.LOGGER.info("[ReimaginedIntro] Starting intro sequence for pack: " + activePack.getName());
            pendingFadeFromIntro = false;
            // The timestamp is set before the streamer and sound start, so frame timing counts
            // from this call.
            startTimeMs = System.currentTimeMillis();
            FrameStreamer.init();
            IntroSoundController.play();
        }
    }

    public static long getElapsedMs() {
        if (startTimeMs == -1) {
            // Force start if called prematurely but show the last frame immediately (no intro)
            startTimeMs = System.currentTimeMillis() - FrameStreamer.getIntroTotalDurationMs();
            FrameStreamer.init();
        }
        return System.currentTimeMillis() - startTimeMs;
    }

    public static boolean isIntroComplete() {
        IntroPack activePack = IntroPackManager.getActivePack();
        if (activePack == null || !activePack.hasIntro()) {
            return true;
        }
        // The startTimeMs check stops getElapsedMs from force-starting the clock during a
        // completion query before the intro has begun.
        return skipped || (startTimeMs != -1 && getElapsedMs() >= FrameStreamer.getIntroTotalDurationMs());
    }

    public static boolean hasPlayed() {
        return hasPlayed;
    }

    public static void setHasPlayed(boolean played) {
        hasPlayed = played;
    }

    public static void skip() {
        // The guard makes repeated Escape presses act only once.
        if (!skipped) {
            ReimaginedIntro.LOGGER.info("[ReimaginedIntro] Intro skipped by user.");
            skipped = true;
            IntroSoundController.stop();

            // Instant transition: pre-decode critical frames then show video
            startTimeMs = System.currentTimeMillis() - FrameStreamer.getIntroTotalDurationMs();
            hasPlayed = true;
            // Loop frames are queued for decoding before the final intro frame is uploaded, so the
            // loop can follow without a gap.
            FrameStreamer.warmupLoop();
            FrameStreamer.loadLastIntroFrame();
            if (returnScreen != null) {
                Screen back = returnScreen;
                returnScreen = null;
                Minecraft.getInstance().gui.setScreen(back);
            } else {
                pendingFadeFromIntro = true;
                Minecraft.getInstance().gui.setScreen(new TitleScreen(true));
            }
        }
    }

    public static void onIntroFinished() {
        ReimaginedIntro.LOGGER.info("[ReimaginedIntro] Intro finished naturally.");
        hasPlayed = true;
        // Pins elapsed time to the intro length, matching what skip does, before the final frame
        // is shown.
        startTimeMs = System.currentTimeMillis() - FrameStreamer.getIntroTotalDurationMs();
        FrameStreamer.loadLastIntroFrame(); // ensure last frame is displayed during fade
        if (returnScreen != null) {
            Screen back = returnScreen;
            returnScreen = null;
            Minecraft.getInstance().gui.setScreen(back);
        } else {
            pendingFadeFromIntro = true;
            Minecraft.getInstance().gui.setScreen(new TitleScreen(true));
        }
    }

    /**
     * Synchronized read-and-clear, so each set of the flag yields true to exactly one caller.
     */
    public static synchronized boolean consumeFadeFromIntro() {
        boolean result = pendingFadeFromIntro;
        pendingFadeFromIntro = false;
        return result;
    }

    public static void resetForReplay() {
        IntroPack activePack = IntroPackManager.getActivePack();
        // Replay does nothing for a missing pack or a pack without an intro.
        if (activePack == null || !activePack.hasIntro()) {
            return;
        }

        ReimaginedIntro.LOGGER.info("[ReimaginedIntro] Replaying intro for pack: " + activePack.getName());
        IntroSoundController.stop();
        // Cleared to -1 because startIntro only starts from that value.
        startTimeMs = -1;
        skipped = false;
        hasPlayed = false;
        startIntro();
    }

}
