package valnonia.reimaginedintro.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import valnonia.reimaginedintro.ReimaginedIntro;
import valnonia.reimaginedintro.client.config.ModConfig;
import valnonia.reimaginedintro.client.config.VideoFps;
import valnonia.reimaginedintro.client.config.VideoResolution;
import valnonia.reimaginedintro.client.pack.FrameCacheManager;
import valnonia.reimaginedintro.client.pack.IntroPack;
import valnonia.reimaginedintro.client.pack.IntroPackManager;
import valnonia.reimaginedintro.client.pack.StbFrameTranscoder;

/**
 * Streams numbered intro and loop frames into one dynamic texture registered as TEXTURE_ID. The
 * render thread uploads frames and a single background thread pre-decodes upcoming ones. Frame
 * numbers start at 1.
 */
public class FrameStreamer {

    public static final Identifier TEXTURE_ID = ReimaginedIntro.id("active_frame");

    private static DynamicTexture dynamicTexture;
    /**
     * -1 means nothing has been uploaded yet, so the next update always uploads.
     */
    private static int lastUploadedFrame = -1;
    private static boolean isLoopingPhase = false;
    private static volatile boolean initialized = false;
    private static volatile boolean hasValidTexture = false;
    /** Counts cleanups, so a prefetch started before one closes what it decoded. */
    private static volatile int generation = 0;

    /**
     * Cache of pre-decoded frames. Key: "i_123" or "l_456".
     * Filled by the background prefetch thread and drained by the render thread;
     * ConcurrentHashMap provides thread-safe visibility between the two.
     */
    private static final ConcurrentHashMap<String, NativeImage> predecodedCache = new ConcurrentHashMap<>();

    /** Single background decoder thread. Never spawns more than one worker. */
    private static final ExecutorService prefetchExecutor =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "ReimaginedIntro-Prefetcher");
                // A daemon thread, so a pending decode never keeps the JVM from exiting.
                t.setDaemon(true);
                return t;
            });

    public static int getIntroFrameCount() {
        IntroPack pack = IntroPackManager.getActivePack();
        return pack != null && pack.hasIntro() ? pack.getIntroFrameCount() : 0;
    }

    public static int getLoopFrameCount() {
        IntroPack pack = IntroPackManager.getActivePack();
        return pack != null && pack.hasLoop() ? pack.getLoopFrameCount() : 0;
    }

    public static int getSourceFps() {
        IntroPack pack = IntroPackManager.getActivePack();
        // Uses 30 when there is no pack, and never less than 1 so the fps divisions below cannot
        // divide by zero.
        return pack != null ? Math.max(1, pack.getFps()) : 30;
    }

    public static long getFrameDurationMs() {
        int effectiveFps = ModConfig.get().getVideoFps().getEffectiveFps(getSourceFps());
        // Integer milliseconds, e.g. 30 effective fps gives 33 ms. The clamp keeps it at least 1
        // ms above 1000 fps.
        return Math.max(1L, 1000L / effectiveFps);
    }

    public static long getIntroTotalDurationMs() {
        IntroPack pack = IntroPackManager.getActivePack();
        return pack != null && pack.hasIntro() ? pack.getIntroDurationMs() : 0L;
    }

    public static synchronized void init() {
        if (initialized)
            return;

        IntroPack pack = IntroPackManager.getActivePack();
        boolean startWithLoop = pack != null && !pack.hasIntro() && pack.hasLoop();
        // The first frame is decoded on this thread so the texture starts at the pack's size. A
        // pack with only a loop starts from loop frame 1. Without a frame the size falls back to
        // 1920x1080.
        NativeImage firstFrame = pack != null ? loadFrame(startWithLoop, 1) : null;
        int width = firstFrame != null ? firstFrame.getWidth() : 1920;
        int height = firstFrame != null ? firstFrame.getHeight() : 1080;

        dynamicTexture = new SmoothDynamicTexture("reimagined_frame", width, height, false);
        Minecraft.getInstance().getTextureManager().register(TEXTURE_ID, dynamicTexture);
        initialized = true;
        lastUploadedFrame = -1;

        if (firstFrame != null) {
            // Put in the cache so uploadFrame takes it from there instead of decoding it a second
            // time.
            predecodedCache.put(cacheKey(startWithLoop, 1), firstFrame);
            uploadFrame(startWithLoop, 1);
            lastUploadedFrame = 1;
            // The phase matches the frame just uploaded, so update() sees the change to the loop.
            isLoopingPhase = startWithLoop;
        } else {
            // Placeholder of one opaque black pixel. hasValidTexture stays false, so
            // hasLoadedFrameTexture still reports no frame.
            NativeImage blank = new NativeImage(1, 1, false);
            blank.setPixel(0, 0, 0xFF000000);
            dynamicTexture.setPixels(blank);
            dynamicTexture.upload();
        }
        if (pack != null && (pack.hasIntro() || pack.hasLoop())) {
            // Queues four sample steps from step 1 for background decoding.
            prefetchUpcomingSteps(startWithLoop, 1L, 4);
        }
    }

    /**
     * Pins the final intro frame, used while fading out after a skip or a natural finish.
     */
    public static void loadLastIntroFrame() {
        if (!initialized)
            init();
        int introCount = getIntroFrameCount();
        if (introCount > 0) {
            uploadFrame(false, introCount);
            lastUploadedFrame = introCount;
            // The phase matches the intro frame uploaded, so update() sees the change to the loop.
            isLoopingPhase = false;
        }
    }

    /**
     * Decodes the first four loop steps from step 0 so the loop start does not wait on decoding.
     */
    public static void warmupLoop() {
        int loopCount = getLoopFrameCount();
        if (loopCount > 0) {
            prefetchUpcomingSteps(true, 0L, 4);
        }
    }

    public static void update(long elapsedMs) {
        if (!initialized)
            init();

        int introCount = getIntroFrameCount();
        int loopCount  = getLoopFrameCount();
        long introDuration = getIntroTotalDurationMs();
        int srcFps = getSourceFps();

        VideoFps fpsSetting = ModConfig.get().getVideoFps();

        // The loop phase begins once the intro duration has passed, or at once with no intro. With
        // no loop frames, the last uploaded frame stays and isLoopingPhase is left unchanged.
        boolean inLoop = introCount == 0 || elapsedMs >= introDuration;
        if (inLoop && loopCount <= 0) return;
        boolean phaseChanged = inLoop != isLoopingPhase;
        isLoopingPhase = inLoop;

        int  activeCount   = inLoop ? loopCount : introCount;
        // Loop time counts from the end of the intro, e.g. 5200 ms elapsed with a 5000 ms intro is
        // 200 ms into the loop.
        long phaseElapsed  = inLoop
                ? (introCount > 0 ? Math.max(0, elapsedMs - introDuration) : Math.max(0, elapsedMs))
                : Math.max(0, elapsedMs);

        long currentStep  = fpsSetting.computeSampleStep(phaseElapsed, srcFps, activeCount, inLoop);
        int  targetFrame  = fpsSetting.mapStepToSourceFrame(currentStep, srcFps, activeCount, inLoop);

        // Uploads only when the target frame or the phase changes (loop frame 1 is not intro frame
        // 1), so repeated renders of the same frame cost nothing.
        if (targetFrame != lastUploadedFrame || phaseChanged) {
            uploadFrame(inLoop, targetFrame);
            lastUploadedFrame = targetFrame;

            // Prune stale cache entries and queue upcoming frames for pre-decoding.
            pruneStaleFrames(inLoop, targetFrame);
            prefetchUpcomingSteps(inLoop, currentStep + 1L, 4);

            // Near the end of the intro, pre-warm the first loop frames.
            int stride = Math.max(1, (int) Math.ceil((double) srcFps / fpsSetting.getEffectiveFps(srcFps)));
            // The stride is source frames per shown frame, e.g. 60 source fps at 24 effective
            // gives ceil(2.5) = 3. Warm-up starts within max(8, 2 * 3) = 8 frames of the intro's
            // end.
            if (!inLoop && introCount > 0
                    && targetFrame >= introCount - Math.max(8, 2 * stride)
                    && loopCount > 0) {
                prefetchUpcomingSteps(true, 0L, 4);
            }
        }
    }

    /**
     * Evicts cache entries that are no longer part of the prefetch window.
     *
     * For intro: every frame before currentFrame is stale.
     * For loop:  the loop wraps, so we use circular distance from currentFrame.
     * Frames within max(8, 5 * effectiveStride) slots ahead are kept;
     * anything further away in the circular buffer is evicted.
     */
    private static void pruneStaleFrames(boolean isLoop, int currentFrame) {
        if (predecodedCache.isEmpty()) return;

        final int loopCount = getLoopFrameCount();
        int srcFps = getSourceFps();
        int effectiveFps = ModConfig.get().getVideoFps().getEffectiveFps(srcFps);
        int effectiveStride = Math.max(1, (int) Math.ceil((double) srcFps / effectiveFps));
        int keepWindow = Math.max(8, 5 * effectiveStride);

        // Evicted images were never uploaded, so they are closed here to free their native memory.
        predecodedCache.entrySet().removeIf(entry -> {
            String key = entry.getKey();
            boolean entryIsLoop = key.startsWith("l_");

            // Once in loop mode, purge all remaining intro entries.
            if (isLoop && !entryIsLoop) {
                entry.getValue().close();
                return true;
            }
            // In the intro phase, loop entries are kept so that pre-warmed loop frames survive
            // until the loop starts.
            if (isLoop != entryIsLoop) return false;

            try {
                int frame = Integer.parseInt(key.substring(2));
                boolean isStale;
                if (!isLoop) {
                    // Intro only moves forward — drop anything already behind us.
                    isStale = frame < currentFrame;
                } else {
                    // With no loop frames, every loop entry is dropped.
                    if (loopCount <= 0) return true;
                    // Loop wraps around; use circular forward distance.
                    int distance = ((frame - currentFrame) + loopCount) % loopCount;
                    isStale = distance > keepWindow;
                }
                if (!isStale) return false;
                entry.getValue().close();
                return true;
            } catch (Exception e) {
                // A key whose number cannot be parsed is left in place and not closed.
                return false;
            }
        });
    }

    private static void uploadFrame(boolean isLoop, int frameIndex) {
        String key = cacheKey(isLoop, frameIndex);
        // remove, not get, so prune and cleanup can no longer close an image handed to the
        // texture.
        NativeImage img = predecodedCache.remove(key);
        if (img == null) {
            img = loadFrame(isLoop, frameIndex);
        }

        if (img != null) {
            // A frame of a different size replaces the texture under the same TEXTURE_ID, closing
            // the old one first.
            if (dynamicTexture == null || dynamicTexture.getPixels() == null
                || dynamicTexture.getPixels().getWidth() != img.getWidth()
                || dynamicTexture.getPixels().getHeight() != img.getHeight()) {
                if (dynamicTexture != null) dynamicTexture.close();
                dynamicTexture = new SmoothDynamicTexture("reimagined_frame", img.getWidth(), img.getHeight(), false);
                Minecraft.getInstance().getTextureManager().register(TEXTURE_ID, dynamicTexture);
            }
            dynamicTexture.setPixels(img);
            dynamicTexture.upload();
            // Set only after a real frame upload, never for the placeholder.
            hasValidTexture = true;
        }
    }

    private static void prefetchUpcomingSteps(boolean isLoop, long startStep, int stepCount) {
        int max = isLoop ? getLoopFrameCount() : getIntroFrameCount();
        if (max <= 0 || stepCount <= 0) return;

        // Read on the calling thread. The worker uses these captured values even if the config
        // changes meanwhile.
        int srcFps = getSourceFps();
        VideoFps fpsSetting = ModConfig.get().getVideoFps();
        int startGeneration = generation;

        prefetchExecutor.submit(() -> {
            int previousFrame = -1;
            for (int i = 0; i < stepCount; i++) {
                int frame = fpsSetting.mapStepToSourceFrame(startStep + i, srcFps, max, isLoop);
                // A step that maps to no frame (0 or less) ends the batch.
                if (frame <= 0) {
                    break;
                }
                // The intro does not wrap, so the same intro frame twice in a row ends the batch.
                // Loop repeats only pass the containsKey check.
                if (!isLoop && frame == previousFrame) {
                    break;
                }
                previousFrame = frame;
                String key = cacheKey(isLoop, frame);
                if (!predecodedCache.containsKey(key)) {
                    NativeImage img = loadFrame(isLoop, frame);
                    if (img != null) {
                        predecodedCache.put(key, img);
                        // After a cleanup since this batch began the frame is stale: it is taken
                        // back and closed, unless that cleanup has already closed it.
                        if (generation != startGeneration && predecodedCache.remove(key, img)) {
                            img.close();
                        }
                    }
                }
            }
        });
    }

    /**
     * Loads an image — either from the resolution cache or via the
     * original pack provider.
     */
    private static NativeImage loadFrame(boolean isLoop, int frameIndex) {
        IntroPack pack = IntroPackManager.getActivePack();
        if (pack == null)
            return null;

        // Fast path: read from the resolution cache if it has the frame.
        VideoResolution resolution = ModConfig.get().getVideoResolution();
        // ORIGINAL bypasses the resolution cache and always decodes the source frames.
        if (resolution != VideoResolution.ORIGINAL) {
            try (InputStream cached = FrameCacheManager.openCachedFrame(pack, resolution, isLoop, frameIndex)) {
                if (cached != null) {
                    return NativeImageDecoder.decode(cached);
                }
            } catch (Throwable t) {
                ReimaginedIntro.LOGGER.warn(
                        "Failed reading cached {} frame #{} for pack {}, falling back to original",
                        isLoop ? "loop" : "intro", frameIndex, pack.getId(), t);
            }
            FrameCacheManager.CacheProgress progress = FrameCacheManager.getProgress(pack, resolution);
            // On a miss or failed read, a background cache build starts only when the cache is not
            // ready and no build is under way. This keeps repeated misses from starting it again.
            if (!FrameCacheManager.isCacheReady(pack, resolution)
                    && (progress == null || progress.status == FrameCacheManager.Status.IDLE)) {
                FrameCacheManager.prepareCacheAsync(pack, resolution, null);
            }
        }

        // Fallback: decode from the original provider stream.
        try (InputStream stream = isLoop ? pack.openLoopFrame(frameIndex) : pack.openIntroFrame(frameIndex)) {
            if (stream != null) {
                NativeImage decoded = NativeImageDecoder.decode(stream);
                // Downscaled here too, so fallback frames match the chosen resolution before the
                // cache is ready.
                return StbFrameTranscoder.downscaleNativeImageIfNeeded(decoded, resolution);
            }
        } catch (Throwable t) {
            ReimaginedIntro.LOGGER.error(
                    "Failed to decode " + (isLoop ? "loop" : "intro") + " frame #" + frameIndex
                            + " from pack " + pack.getName(),
                    t);
        }
        // null on a missing or undecodable frame. uploadFrame then leaves the current texture
        // unchanged.
        return null;
    }

    private static String cacheKey(boolean isLoop, int frame) {
        // E.g. cacheKey(true, 12) gives "l_12". pruneStaleFrames relies on this two-character
        // prefix.
        return (isLoop ? "l_" : "i_") + frame;
    }

    public static Identifier getTextureId() {
        return TEXTURE_ID;
    }

    public static boolean hasLoadedFrameTexture() {
        return initialized && hasValidTexture && dynamicTexture != null;
    }

    public static boolean isLooping() {
        return isLoopingPhase;
    }

    public static synchronized void cleanup() {
        // Close all pre-decoded frames that haven't been uploaded yet. Each entry is closed as it
        // is removed, so a frame the prefetch worker puts meanwhile is not dropped unclosed.
        generation++;
        predecodedCache.entrySet().removeIf(entry -> {
            entry.getValue().close();
            return true;
        });

        hasValidTexture = false;
        initialized = false;
        lastUploadedFrame = -1;

        // Taken into a local so the deferred task closes this texture even if init assigns a new
        // one before the task runs.
        DynamicTexture toClose = dynamicTexture;
        dynamicTexture = null;

        if (toClose != null) {
            Minecraft mc = Minecraft.getInstance();
            Runnable releaseTask = () -> {
                // Released only while TEXTURE_ID still holds this texture, not one a later init
                // registered.
                if (mc != null && mc.getTextureManager() != null && mc.getTextureManager().getTexture(TEXTURE_ID) == toClose) {
                    mc.getTextureManager().release(TEXTURE_ID);
                }
                toClose.close();
            };
            // Releasing and closing the texture runs on the client thread. Calls from other
            // threads are handed to mc.execute.
            if (mc != null && !mc.isSameThread()) {
                mc.execute(releaseTask);
            } else {
                releaseTask.run();
            }
        }
    }
}
