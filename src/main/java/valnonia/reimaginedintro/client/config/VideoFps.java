package valnonia.reimaginedintro.client.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Configurable target frame rates for pack playback.
 * FPS can only downsample from the source timeline; it never duplicates source frames.
 */
public enum VideoFps {
    ORIGINAL("original", "FPS: Max", Integer.MAX_VALUE),
    FPS_60("60", "FPS: 60", 60),
    FPS_30("30", "FPS: 30", 30),
    FPS_15("15", "FPS: 15", 15);

    private final String id;
    private final String label;
    private final int maxFps;

    VideoFps(String id, String label, int maxFps) {
        this.id = id;
        this.label = label;
        this.maxFps = maxFps;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public int getMaxFps() {
        return maxFps;
    }

    /**
     * Only a cap below the source counts. FPS_30 with a 60 fps source is true, while FPS_60 with a
     * 60 fps source is false.
     */
    public boolean needsDownsample(int srcFps) {
        return this != ORIGINAL && srcFps > maxFps;
    }

    public int getEffectiveFps(int srcFps) {
        // A source rate below 1 is treated as 1, so the rate is never zero when it is later
        // divided by.
        int safeSrcFps = Math.max(1, srcFps);
        return needsDownsample(safeSrcFps) ? maxFps : safeSrcFps;
    }

    /** Returns only options that do not upsample from the active source video. */
    public static List<VideoFps> getAvailableFps(int srcFps, boolean hasFrames) {
        // Without frames or a known rate, only ORIGINAL is offered. A 30 fps source offers
        // ORIGINAL and FPS_15.
        if (!hasFrames || srcFps <= 0) return List.of(ORIGINAL);

        List<VideoFps> result = new ArrayList<>();
        for (VideoFps fps : values()) {
            if (fps == ORIGINAL || fps.needsDownsample(srcFps)) {
                result.add(fps);
            }
        }
        return result;
    }

    /** Clamps FPS selection to source video frame rate. */
    public VideoFps clampToSourceFps(int srcFps) {
        // A choice that would not reduce the rate becomes ORIGINAL. An unknown source rate keeps
        // the choice.
        if (this == ORIGINAL || srcFps <= 0) return this;
        return needsDownsample(srcFps) ? this : ORIGINAL;
    }

    /**
     * Maps elapsed wall-clock playback time to a sample step at the effective frame rate.
     * For looping playback the step wraps around after the last sample.
     */
    public long computeSampleStep(long elapsedMs, int srcFps, int srcFrameCount, boolean isLoop) {
        if (srcFrameCount <= 0) return 0;

        int safeSrcFps = Math.max(1, srcFps);
        int effectiveFps = getEffectiveFps(safeSrcFps);
        long safeElapsed = Math.max(0L, elapsedMs);
        // Worked example: 1500 ms at 30 fps is step 45. Multiplying in long keeps long play times
        // from overflowing.
        long step = safeElapsed * effectiveFps / 1000L;

        if (!isLoop) return step;

        int totalLoopSteps = getTotalSampleSteps(safeSrcFps, srcFrameCount);
        // totalLoopSteps is at least 1 here because srcFrameCount > 0, so the modulo cannot divide
        // by zero.
        return step % totalLoopSteps;
    }

    public int getTotalSampleSteps(int srcFps, int srcFrameCount) {
        if (srcFrameCount <= 0) return 0;

        int safeSrcFps = Math.max(1, srcFps);
        int effectiveFps = getEffectiveFps(safeSrcFps);
        if (effectiveFps >= safeSrcFps) {
            return srcFrameCount;
        }

        // Worked example: 90 frames at 60 fps capped to 30 gives 45 steps, with a minimum of 1.
        return Math.max(1, (int) Math.round(srcFrameCount * ((double) effectiveFps / safeSrcFps)));
    }

    /** Maps the current playback step to a 1-indexed source frame. */
    public int mapStepToSourceFrame(long sampleStep, int srcFps, int srcFrameCount, boolean isLoop) {
        if (srcFrameCount <= 0) return 0;

        int safeSrcFps = Math.max(1, srcFps);
        int effectiveFps = getEffectiveFps(safeSrcFps);
        long step = Math.max(0L, sampleStep);
        if (isLoop) {
            int totalSteps = getTotalSampleSteps(safeSrcFps, srcFrameCount);
            step %= totalSteps;
        }

        if (effectiveFps >= safeSrcFps) {
            // Without downsampling a step is a source frame. Past the end it holds on the last
            // frame.
            return (int) Math.min(srcFrameCount, step + 1L);
        }

        // Worked example: step 10 with a 60 fps source at 30 fps gives 1 + 20 = frame 21, capped
        // to srcFrameCount.
        int mapped = 1 + (int) Math.floor(step * ((double) safeSrcFps / effectiveFps));
        return Math.max(1, Math.min(srcFrameCount, mapped));
    }

    public static VideoFps fromId(String id) {
        if (id == null) return ORIGINAL;
        for (VideoFps fps : values()) {
            // Matching is trimmed and case-insensitive. Null or unknown ids give ORIGINAL.
            if (fps.id.equalsIgnoreCase(id.trim())) return fps;
        }
        return ORIGINAL;
    }
}
