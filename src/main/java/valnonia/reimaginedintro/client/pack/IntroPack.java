package valnonia.reimaginedintro.client.pack;

import java.io.Closeable;
import java.io.InputStream;

/**
 * Common interface for intro packs. Implementations can be backed by a Zip archive or a directory.
 */
public interface IntroPack extends Closeable {
    IntroPackManifest getManifest();

    default String getId() {
        // Every default falls back to a fixed value when the manifest is null.
        return getManifest() != null ? getManifest().getId() : "unknown";
    }

    default String getName() {
        return getManifest() != null ? getManifest().getName() : "Unknown Intro";
    }

    default boolean isOfficial() {
        return getManifest() != null && getManifest().isOfficial();
    }

    default int getFps() {
        return getManifest() != null ? getManifest().getFps() : 30;
    }

    default long getFrameDurationMs() {
        // Integer division truncates: 30 fps gives 33 ms and 60 fps gives 16 ms. An fps of zero or
        // below counts as 1, and the result never drops under 1 ms.
        return Math.max(1L, 1000L / Math.max(1, getFps()));
    }

    default long getIntroDurationMs() {
        // Uses the truncated frame duration, so 90 frames at 30 fps gives 2970 ms rather than
        // 3000.
        return getIntroFrameCount() * getFrameDurationMs();
    }

    default long getFileSizeBytes() {
        return 0L;
    }

    boolean hasIntro();
    boolean hasLoop();
    boolean hasAudio();
    boolean hasPanorama();
    boolean hasPanoramaOverlay();

    int getIntroFrameCount();
    int getLoopFrameCount();

    /** 1-based frame index. Returns null if out of range. */
    InputStream openIntroFrame(int frameIndex);

    /** 1-based frame index. Returns null if out of range. */
    InputStream openLoopFrame(int frameIndex);

    InputStream openAudio();
    InputStream openThumbnail();
    InputStream openPanoramaOverlay();

    /** index 0..5 mapping to panorama_0..panorama_5. */
    InputStream openPanoramaFace(int index);

    @Override
    default void close() { /* no-op */ }
}
