/*
 * Lists downscale targets for the frame cache and playback; each caps the frame height and
 * ORIGINAL caps nothing. getAvailableResolutions and clampToSourceHeight drop targets that would
 * not shrink the source, computeTargetDimensions turns a target into a width and height, and
 * fromId reads a stored id back.
 */
package valnonia.reimaginedintro.client.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-video resolution clamp for downscaled frame cache and playback.
 */
public enum VideoResolution {
    ORIGINAL("original", "Resolution: Max", Integer.MAX_VALUE),
    P1080("1080p", "Resolution: 1080p", 1080),
    P720("720p", "Resolution: 720p", 720),
    P480("480p", "Resolution: 480p", 480);

    private final String id;
    private final String label;
    private final int maxHeight;

    VideoResolution(String id, String label, int maxHeight) {
        this.id = id;
        this.label = label;
        this.maxHeight = maxHeight;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public boolean needsDownscale(int srcHeight) {
        // The comparison is strict: a 720-line source is not downscaled by P720. ORIGINAL never
        // downscales.
        return this != ORIGINAL && srcHeight > maxHeight;
    }

    /** Returns only options that do not upscale from the active source video. */
    public static List<VideoResolution> getAvailableResolutions(int srcHeight) {
        // An unknown or invalid height offers only ORIGINAL.
        if (srcHeight <= 0) {
            return List.of(ORIGINAL);
        }

        List<VideoResolution> result = new ArrayList<>();
        for (VideoResolution res : values()) {
            // A 1080-line source yields ORIGINAL, P720 and P480; a 480-line source yields only
            // ORIGINAL.
            if (res == ORIGINAL || res.needsDownscale(srcHeight)) {
                result.add(res);
            }
        }
        return result;
    }

    /** Clamps video-specific choices to the active video source height. */
    public VideoResolution clampToSourceHeight(int srcHeight) {
        // Invalid heights keep the choice as it is; a cap at or above the source height becomes
        // ORIGINAL.
        if (this == ORIGINAL || srcHeight <= 0) return this;
        return needsDownscale(srcHeight) ? this : ORIGINAL;
    }

    /**
     * Compute target dimensions for a video.
     * Only scales down - never upscale.
     * Returns {targetWidth, targetHeight}.
     */
    public int[] computeTargetDimensions(int srcWidth, int srcHeight) {
        if (srcWidth <= 0 || srcHeight <= 0 || !needsDownscale(srcHeight)) {
            return new int[]{srcWidth, srcHeight};
        }

        int targetHeight = this.maxHeight;
        // The width keeps the aspect ratio, rounded, and is never under 1: 1920x1080 at P720 gives
        // 1280x720.
        int targetWidth = Math.max(1, Math.round((float) srcWidth * targetHeight / srcHeight));
        return new int[]{targetWidth, targetHeight};
    }

    public static VideoResolution fromId(String id) {
        if (id == null) return ORIGINAL;
        for (VideoResolution res : values()) {
            // Matching ignores case and surrounding spaces; a null or unknown id gives ORIGINAL.
            if (res.id.equalsIgnoreCase(id.trim())) return res;
        }
        return ORIGINAL;
    }
}
