/*
 * Checks the pure rules of the frame-rate and resolution options: a choice never goes above the
 * source, collapses to ORIGINAL when it equals the source, and playback steps map to 1-based
 * source frames.
 */
package valnonia.reimaginedintro.client.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class VideoSettingsRulesTest {

    @Test
    void fpsOnlyDownsamplesAndTheLoopWraps() {
        assertEquals(List.of(VideoFps.ORIGINAL, VideoFps.FPS_15), VideoFps.getAvailableFps(30, true));
        assertEquals(List.of(VideoFps.ORIGINAL), VideoFps.getAvailableFps(60, false));
        // A target equal to the source rate collapses to ORIGINAL, a lower one is kept, and the
        // effective rate never exceeds the source, so 30 on a 24 fps source gives 24.
        assertEquals(VideoFps.ORIGINAL, VideoFps.FPS_60.clampToSourceFps(60));
        assertEquals(VideoFps.FPS_30, VideoFps.FPS_30.clampToSourceFps(60));
        assertEquals(30, VideoFps.FPS_30.getEffectiveFps(60));
        assertEquals(24, VideoFps.FPS_30.getEffectiveFps(24));

        // 60 fps source at 30: 90 frames make 45 steps, step 10 shows frame 21.
        assertEquals(45, VideoFps.FPS_30.getTotalSampleSteps(60, 90));
        // Past the last step the intro holds the final frame, 90.
        assertEquals(21, VideoFps.FPS_30.mapStepToSourceFrame(10, 60, 90, false));
        assertEquals(90, VideoFps.FPS_30.mapStepToSourceFrame(100, 60, 90, false));
        // 1500 ms is step 45, which wraps to 0 in a 45-step loop but holds the last frame in the intro.
        assertEquals(0, VideoFps.FPS_30.computeSampleStep(1500, 60, 90, true));
        assertEquals(45, VideoFps.FPS_30.computeSampleStep(1500, 60, 90, false));
        // With ORIGINAL each step is one frame: step 12 in a 12-frame clip wraps to frame 1 when
        // looping and stops at frame 12 otherwise.
        assertEquals(1, VideoFps.ORIGINAL.mapStepToSourceFrame(12, 30, 12, true));
        assertEquals(12, VideoFps.ORIGINAL.mapStepToSourceFrame(12, 30, 12, false));

        // Ids are trimmed before matching, and an unknown id falls back to ORIGINAL.
        assertEquals(VideoFps.FPS_15, VideoFps.fromId(" 15 "));
        assertEquals(VideoFps.ORIGINAL, VideoFps.fromId("120"));
    }

    @Test
    void resolutionOnlyDownscales() {
        assertEquals(List.of(VideoResolution.ORIGINAL, VideoResolution.P720, VideoResolution.P480),
                VideoResolution.getAvailableResolutions(1080));
        assertArrayEquals(new int[] {1280, 720}, VideoResolution.P720.computeTargetDimensions(1920, 1080));
        // Width keeps the aspect ratio: 1280 × 480 / 720 is 853.3, kept as 853; a source already
        // within the target, 640×360 at 720p, is left as is.
        assertArrayEquals(new int[] {853, 480}, VideoResolution.P480.computeTargetDimensions(1280, 720));
        assertArrayEquals(new int[] {640, 360}, VideoResolution.P720.computeTargetDimensions(640, 360));
        assertEquals(VideoResolution.ORIGINAL, VideoResolution.P1080.clampToSourceHeight(1080));
        // An unknown source height of -1 leaves the choice unclamped, and ids match regardless of
        // case.
        assertEquals(VideoResolution.P1080, VideoResolution.P1080.clampToSourceHeight(-1));
        assertEquals(VideoResolution.P480, VideoResolution.fromId("480P"));
    }
}
