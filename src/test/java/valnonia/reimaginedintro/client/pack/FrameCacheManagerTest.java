/*
 * Drives the on-disk frame cache that re-encodes a pack's frames at a lower resolution as JPEG
 * files. Each test starts from a reset game with a 1920×1080, 30 fps folder pack of 3 intro and 2
 * loop frames. It asks prepareCacheAsync to build a cache and waits on the returned future. It
 * then inspects the written files, the readiness and progress reports, and what FrameStreamer or
 * openCachedFrame serve. Files are kept per pack id and resolution, and their validity depends on
 * a fingerprint that changes with the pack version.
 */
package valnonia.reimaginedintro.client.pack;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import valnonia.reimaginedintro.TestGame;
import valnonia.reimaginedintro.client.FrameStreamer;
import valnonia.reimaginedintro.client.config.VideoResolution;

class FrameCacheManagerTest {
    private static final Path PACK_DIR = TestGame.DIR.resolve("intros/hd");
    private IntroPack pack;

    @BeforeEach
    void fullHdPack() throws Exception {
        TestGame.reset();
        TestGame.folderPack(PACK_DIR, "hd", "1.0.0", 30, 3, 2, 1920, 1080);
        IntroPackManager.reloadPacks();
        pack = IntroPackManager.getPack("hd");
    }

    /**
     * Cached frames live at <resolution dir>/<phase>/frame_NNNN.jpg with a four-digit 1-based
     * index, so intro frame 3 is intro/frame_0003.jpg.
     */
    private static Path cachedFrame(String phase, int frame) {
        return FrameCacheManager.getResolutionCacheDir("hd", VideoResolution.P720).resolve(String.format("%s/frame_%04d.jpg", phase, frame));
    }

    /**
     * Returns {width, height} as probed from the encoded file's bytes.
     */
    private static int[] size(Path file) throws Exception {
        return StbFrameTranscoder.probeDimensions(Files.readAllBytes(file));
    }

    @Test
    void writes720pFramesThatPlaybackReads() throws Exception {
        FrameCacheManager.prepareCacheAsync(pack, VideoResolution.P720, null).get();

        assertTrue(FrameCacheManager.isCacheReady(pack, VideoResolution.P720));
        assertEquals(100, FrameCacheManager.getProgress(pack, VideoResolution.P720).getPercent());
        assertArrayEquals(new int[] {1280, 720}, size(cachedFrame("intro", 3)));
        assertArrayEquals(new int[] {1280, 720}, size(cachedFrame("loop", 2)));

        // Overwriting a cached frame with a white one makes the pixel check below show that the
        // texture came from the cache.
        Files.write(cachedFrame("intro", 1), TestGame.image(1280, 720, 0xFFFFFFFF, "jpg"));
        TestGame.writeConfig("{\"videoResolution\": \"720p\"}");
        IntroPackManager.setActivePack(pack);
        FrameStreamer.update(0);

        // With 720p configured and the pack active, the streamer's texture is expected to hold the
        // 1280-wide white frame from the cache.
        DynamicTexture texture = (DynamicTexture) Minecraft.getInstance().getTextureManager().getTexture(FrameStreamer.TEXTURE_ID);
        assertEquals(1280, texture.getPixels().getWidth());
        assertEquals(0xFFFFFFFF, texture.getPixels().getPixel(100, 100));
    }

    @Test
    void resumesAnInterruptedRunAndANewPackVersionInvalidates() throws Exception {
        FrameCacheManager.prepareCacheAsync(pack, VideoResolution.P720, null).get();
        Path resDir = FrameCacheManager.getResolutionCacheDir("hd", VideoResolution.P720);
        // As if the run had stopped after some frames: a pending marker, no meta, one frame missing.
        Files.delete(resDir.resolve(".cache_meta"));
        // The pending marker holds the same fingerprint the pack produces now, which lets the next
        // run resume instead of discarding the files.
        Files.writeString(resDir.resolve(".cache_pending"), FrameCacheManager.buildFingerprint(pack, VideoResolution.P720));
        Files.delete(cachedFrame("loop", 2));
        // A distinct 8×8 frame marks work already done; after the rerun it is still there byte for
        // byte, while only the deleted loop frame is encoded again.
        byte[] kept = TestGame.image(8, 8, 0xFF00FF00, "jpg");
        Files.write(cachedFrame("intro", 1), kept);
        // The root is set to its current value before the readiness check, which then has to
        // report the unfinished cache.
        FrameCacheManager.setCacheRootForTest(FrameCacheManager.getCacheRoot());

        assertFalse(FrameCacheManager.isCacheReady(pack, VideoResolution.P720));
        FrameCacheManager.prepareCacheAsync(pack, VideoResolution.P720, null).get();

        assertTrue(FrameCacheManager.isCacheReady(pack, VideoResolution.P720));
        assertArrayEquals(kept, Files.readAllBytes(cachedFrame("intro", 1)));
        assertArrayEquals(new int[] {1280, 720}, size(cachedFrame("loop", 2)));

        // Raising the version from 1.0.0 to 1.1.0 changes the fingerprint, so the cache built
        // above no longer counts and none of its frames are served.
        Files.writeString(PACK_DIR.resolve("intro_pack.json"), "{\"id\": \"hd\", \"name\": \"HD\", \"version\": \"1.1.0\"}");
        IntroPackManager.reloadPacks();
        IntroPack updated = IntroPackManager.getPack("hd");

        assertFalse(FrameCacheManager.isCacheReady(updated, VideoResolution.P720));
        assertNull(FrameCacheManager.openCachedFrame(updated, VideoResolution.P720, false, 1));
    }

    @Test
    void aJobCancelledWhileProbingEndsIdleAndAskingAgainBuildsTheCache() throws Exception {
        CountDownLatch probing = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The pack's first intro-frame read signals that the job is running and then blocks until
        // the test releases it.
        IntroPack slow = new DirectoryIntroPack(PACK_DIR.toFile()) {
            @Override
            public InputStream openIntroFrame(int frameIndex) {
                probing.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.openIntroFrame(frameIndex);
            }
        };
        CompletableFuture<Void> first = FrameCacheManager.prepareCacheAsync(slow, VideoResolution.P720, null);
        probing.await();
        // The progress object of the first 720p job is kept so its final state can be checked
        // after the job is replaced.
        FrameCacheManager.CacheProgress cancelled = FrameCacheManager.getProgress(slow, VideoResolution.P720);
        // Asking for another resolution of the same pack cancels the blocked 720p job, and the
        // later 720p request then has to run a build of its own rather than reuse the cancelled
        // one.
        FrameCacheManager.prepareCacheAsync(slow, VideoResolution.P480, null);
        CompletableFuture<Void> again = FrameCacheManager.prepareCacheAsync(slow, VideoResolution.P720, null);
        release.countDown();

        // The cancelled job's future still completes without an exception, and its progress ends
        // IDLE.
        first.get();
        assertEquals(FrameCacheManager.Status.IDLE, cancelled.status);
        again.get();
        assertTrue(FrameCacheManager.isCacheReady(slow, VideoResolution.P720));
    }

    @Test
    void aSourceWithinTheTargetHeightIsPassedThrough() throws Exception {
        // A 640×360 source is already below 480p, so the choice clamps to ORIGINAL, preparation
        // only marks passthrough, and no cached frame exists.
        TestGame.folderPack(TestGame.DIR.resolve("intros/small"), "small", "1.0.0", 30, 1, 0, 640, 360);
        IntroPackManager.reloadPacks();
        IntroPack small = IntroPackManager.getPack("small");

        assertEquals(VideoResolution.ORIGINAL, FrameCacheManager.clampResolutionForPack(small, VideoResolution.P480));
        FrameCacheManager.prepareCacheAsync(small, VideoResolution.P480, null).get();

        assertTrue(FrameCacheManager.getProgress(small, VideoResolution.P480).passthrough);
        assertNull(FrameCacheManager.openCachedFrame(small, VideoResolution.P480, false, 1));
        // Invalidation removes the pack's whole directory from the cache root.
        FrameCacheManager.invalidatePackCache("small");
        assertFalse(Files.exists(FrameCacheManager.getPackCacheDir("small")));
    }
}
