/*
 * Builds and serves an on-disk cache of downscaled JPEG frames for intro packs, with one directory
 * per pack and per resolution. prepareCacheAsync starts one coordinator job per
 * pack-and-resolution key. That job probes the source dimensions, then either writes passthrough
 * metadata or spreads per-frame transcodes over a worker pool before writing a fingerprinted
 * metadata file. Readers such as isCacheReady and openCachedFrame trust a directory only when its
 * metadata fingerprint matches the pack's current one. Static concurrent maps share progress,
 * jobs, cancel flags, verified metadata and probed dimensions between callers and background
 * threads; invalidation and clearing purge them and delete files.
 */
package valnonia.reimaginedintro.client.pack;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import valnonia.reimaginedintro.ReimaginedIntro;
import valnonia.reimaginedintro.client.config.VideoResolution;
import valnonia.reimaginedintro.platform.Services;

/**
 * Generates resolution-specific downscaled JPEG frame cache on disk for intro packs.
 * Cache invalidates when pack version, frame counts, format version, or resolution changes.
 */
public final class FrameCacheManager {

    /**
     * JPEG quality passed to the transcoder for every cached frame, used by the worker tasks and
     * by transcodeJpegToResolution alike.
     */
    private static final int JPEG_QUALITY = 90;
    /** Bump when the cache pixel pipeline changes. */
    private static final int FORMAT_VERSION = 1;
    /**
     * Metadata file written last into a resolution directory; only its presence with a matching
     * fingerprint marks that directory as usable.
     */
    private static final String META_FILE = ".cache_meta";
    /**
     * Marker written when a transcode starts, holding the fingerprint, so that an interrupted run
     * with the same fingerprint can resume instead of starting over.
     */
    private static final String PENDING_FILE = ".cache_pending";
    /**
     * Half the available processors, clamped to between 1 and 4; e.g. 6 processors give 3 workers,
     * 12 give 4, and 1 gives 1 because 1/2 is 0.
     */
    private static final int WORKER_COUNT = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));

    /**
     * When non-null it replaces the game-directory root; volatile so background threads see a
     * value set by the test hooks.
     */
    private static volatile Path cacheRootOverride;

    /**
     * A single thread runs every coordinator job, so generation jobs for different keys run one
     * after another, and a new job queues behind one that is still stopping. Daemon threads do not
     * keep the JVM alive.
     */
    private static final ExecutorService COORDINATOR_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ReimaginedIntro-CacheCoordinator");
        t.setDaemon(true);
        return t;
    });

    /**
     * Per-frame transcodes run here in parallel while the coordinator thread blocks in join until
     * all frames of its job are done.
     */
    private static final ExecutorService WORKER_EXECUTOR = Executors.newFixedThreadPool(WORKER_COUNT, r -> {
        Thread t = new Thread(r, "ReimaginedIntro-FrameScaler");
        t.setDaemon(true);
        return t;
    });

    /**
     * Progress per task key "packId::resolutionId", read by UI callers and written by the
     * coordinator and worker threads.
     */
    private static final ConcurrentHashMap<String, CacheProgress> PROGRESS_MAP = new ConcurrentHashMap<>();
    /**
     * Future of the latest job per task key; a job's finally block removes it only while the job's
     * own flag is still the current one.
     */
    private static final ConcurrentHashMap<String, CompletableFuture<Void>> ACTIVE_JOBS = new ConcurrentHashMap<>();
    /**
     * Latest cancellation flag per task key; setting it makes the coordinator and frame tasks that
     * have not yet done their work return early. A new job replaces the entry instead of removing
     * it.
     */
    private static final ConcurrentHashMap<String, AtomicBoolean> CANCELLATION_FLAGS = new ConcurrentHashMap<>();
    /**
     * In-memory copies of metadata already matched against disk, so repeated readiness checks skip
     * reading the meta file; each entry is rechecked against the current fingerprint when used.
     */
    private static final ConcurrentHashMap<String, CacheMeta> VERIFIED_META = new ConcurrentHashMap<>();
    /** Source pixel dimensions per pack content key (decoded once, not per resolution). */
    private static final ConcurrentHashMap<String, int[]> PACK_DIMENSIONS = new ConcurrentHashMap<>();

    private FrameCacheManager() {}

    /**
     * Lifecycle of one task key: GENERATING while a job runs, READY once metadata is written or
     * found, FAILED after an error, and IDLE after a cancellation.
     */
    public enum Status {
        IDLE,
        GENERATING,
        READY,
        FAILED
    }

    /**
     * Progress shared between background threads and readers; every field is volatile so readers
     * see updates without locking, though fields change one at a time and not as a unit.
     */
    public static final class CacheProgress {
        public volatile Status status = Status.IDLE;
        public volatile int completedFrames = 0;
        public volatile int totalFrames = 0;
        public volatile boolean passthrough = false;
        public volatile String errorMessage;
        public volatile String packId;
        public volatile String packName;
        public volatile VideoResolution resolution;

        /**
         * For example, 37 of 120 frames gives 3700 / 120 = 30. READY always reports 100 and a zero
         * or unknown total reports 0; totalFrames is read once so the value that passed the check
         * is the one divided by.
         */
        public int getPercent() {
            if (status == Status.READY) {
                return 100;
            }
            int total = totalFrames;
            if (total <= 0) {
                return 0;
            }
            return Math.min(100, completedFrames * 100 / total);
        }
    }

    /**
     * Parsed meta file: the fingerprint it was written for, and whether frames come from the pack
     * itself instead of cached JPEGs.
     */
    private record CacheMeta(String fingerprint, boolean passthrough) {}

    /**
     * Switches the root and empties the maps describing the old root, so metadata, progress and
     * dimensions from it are not reused.
     */
    static synchronized void setCacheRootForTest(Path path) {
        cacheRootOverride = path;
        VERIFIED_META.clear();
        PROGRESS_MAP.clear();
        PACK_DIMENSIONS.clear();
    }

    /**
     * Returns to the game-directory root with the same map clearing as setCacheRootForTest.
     */
    static synchronized void resetCacheRootForTest() {
        cacheRootOverride = null;
        VERIFIED_META.clear();
        PROGRESS_MAP.clear();
        PACK_DIMENSIONS.clear();
    }

    /**
     * Resolves to <gameDir>/cache/reimagined-intro unless a test override is set.
     */
    public static Path getCacheRoot() {
        if (cacheRootOverride != null) {
            return cacheRootOverride;
        }
        return Services.PLATFORM.getGameDir().resolve("cache").resolve("reimagined-intro");
    }

    /**
     * After trimming, keeps letters, digits, dot, underscore and hyphen and turns every other
     * character into an underscore, e.g. "my pack/v2" becomes "my_pack_v2"; null or blank becomes
     * "unknown".
     */
    static String sanitizeSegment(String value) {
        if (value == null || value.isBlank()) {
            return "unknown";
        }
        return value.trim().replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    /**
     * Uses the raw pack id, not the sanitized directory name; invalidatePackCache and
     * cancelOtherResolutionsForPack match keys by the "packId::" prefix.
     */
    private static String taskKey(String packId, VideoResolution resolution) {
        return packId + "::" + resolution.getId();
    }

    public static Path getPackCacheDir(String packId) {
        return getCacheRoot().resolve(sanitizeSegment(packId));
    }

    /**
     * The resolution id is used directly as the subdirectory name.
     */
    public static Path getResolutionCacheDir(String packId, VideoResolution resolution) {
        return getPackCacheDir(packId).resolve(resolution.getId());
    }

    /**
     * Fingerprint ties cache to pack id, pack version, frame counts, resolution, and pipeline version.
     */
    static String buildFingerprint(IntroPack pack, VideoResolution resolution) {
        // e.g. "mypack|1.2|120|60|" + resolution id + "|v1"; a change in version, frame counts,
        // resolution or FORMAT_VERSION changes the string, so resolveValidMeta rejects the old
        // cache.
        return buildPackContentKey(pack) + "|" + resolution.getId() + "|v" + FORMAT_VERSION;
    }

    private static String buildPackContentKey(IntroPack pack) {
        // A missing manifest or version counts as "0", and a section the pack lacks counts as 0
        // frames. The key starts with the pack id and "|", the prefix invalidatePackCache uses to
        // drop dimension entries.
        String version = pack.getManifest() != null && pack.getManifest().getVersion() != null
                ? pack.getManifest().getVersion()
                : "0";
        int introCount = pack.hasIntro() ? pack.getIntroFrameCount() : 0;
        int loopCount = pack.hasLoop() ? pack.getLoopFrameCount() : 0;
        return pack.getId() + "|" + version + "|" + introCount + "|" + loopCount;
    }

    /**
     * Probes the first available frame's dimensions (cached per pack content key).
     */
    public static int[] getPackSourceDimensions(IntroPack pack) {
        if (pack == null) {
            return null;
        }
        int introCount = pack.hasIntro() ? pack.getIntroFrameCount() : 0;
        int loopCount = pack.hasLoop() ? pack.getLoopFrameCount() : 0;
        // With no frames there is nothing to probe.
        if (introCount <= 0 && loopCount <= 0) {
            return null;
        }

        // Keyed by content, so all resolutions of one pack share a single probe, and a version or
        // frame-count change forces a new one.
        String key = buildPackContentKey(pack);
        int[] cached = PACK_DIMENSIONS.get(key);
        if (cached != null) {
            // Callers get copies, so writing into the returned array cannot change the shared
            // entry.
            return cached.clone();
        }

        int[] probed = probeFirstFrameDimensions(pack, introCount, loopCount);
        // A failed or non-positive probe is not stored, so a later call probes again.
        if (probed == null || probed.length < 2 || probed[0] <= 0 || probed[1] <= 0) {
            return null;
        }
        int[] stored = new int[] {probed[0], probed[1]};
        PACK_DIMENSIONS.put(key, stored);
        return stored.clone();
    }

    /**
     * Source-based resolution label, e.g. {@code "1080p"}. Null if dimensions unknown.
     */
    public static String formatResolutionLabel(IntroPack pack) {
        int[] dims = getPackSourceDimensions(pack);
        if (dims == null || dims.length < 2 || dims[1] <= 0) {
            return null;
        }
        // Only the height is used: a 1920x1080 source gives "1080p".
        return dims[1] + "p";
    }

    /**
     * Resolution options valid for this pack, based on its source height.
     */
    public static List<VideoResolution> getAvailableResolutions(IntroPack pack) {
        // A pack without frames offers only ORIGINAL.
        if (pack == null || countPackFrames(pack) <= 0) {
            return List.of(VideoResolution.ORIGINAL);
        }
        int[] dims = getPackSourceDimensions(pack);
        // When dimensions cannot be read, every resolution is offered rather than none.
        if (dims == null) {
            return Arrays.asList(VideoResolution.values());
        }
        return VideoResolution.getAvailableResolutions(dims[1]);
    }

    /**
     * Clamps a desired resolution to one that does not exceed the pack source height.
     */
    public static VideoResolution clampResolutionForPack(IntroPack pack, VideoResolution desired) {
        // Null and ORIGINAL both mean no cache is needed.
        if (desired == null || desired == VideoResolution.ORIGINAL) {
            return VideoResolution.ORIGINAL;
        }
        if (pack == null || countPackFrames(pack) <= 0) {
            return VideoResolution.ORIGINAL;
        }
        int[] dims = getPackSourceDimensions(pack);
        // Unknown dimensions leave the choice unchanged; generation for a pack with frames then
        // fails with an IOException because it cannot read the sample dimensions.
        if (dims == null) {
            return desired;
        }
        return desired.clampToSourceHeight(dims[1]);
    }

    public static CacheProgress getProgress(IntroPack pack, VideoResolution resolution) {
        // ORIGINAL never has an entry, because prepareCacheAsync returns before creating one.
        if (pack == null || resolution == null || resolution == VideoResolution.ORIGINAL) {
            return null;
        }
        return PROGRESS_MAP.get(taskKey(pack.getId(), resolution));
    }

    public static CacheProgress getActiveGeneratingProgress() {
        // Returns the first GENERATING entry in map iteration order, which is unspecified, or null
        // when none is generating.
        for (CacheProgress p : PROGRESS_MAP.values()) {
            if (p.status == Status.GENERATING) {
                return p;
            }
        }
        return null;
    }

    public static boolean isCacheReady(IntroPack pack, VideoResolution resolution) {
        // Missing input or ORIGINAL counts as ready, since nothing has to be cached.
        if (pack == null || resolution == null || resolution == VideoResolution.ORIGINAL) {
            return true;
        }
        return resolveValidMeta(pack, resolution) != null;
    }

    /**
     * Opens a cached JPEG frame. Returns {@code null} for passthrough or missing/invalid frames.
     */
    public static InputStream openCachedFrame(
            IntroPack pack,
            VideoResolution resolution,
            boolean isLoop,
            int frameIndex
    ) {
        if (pack == null || resolution == null || resolution == VideoResolution.ORIGINAL) {
            return null;
        }
        // Frames are served only under valid metadata; a passthrough cache holds no frames, so
        // callers get null and read the pack's own frames.
        CacheMeta meta = resolveValidMeta(pack, resolution);
        if (meta == null || meta.passthrough()) {
            return null;
        }

        // e.g. loop frame 7 maps to <resDir>/loop/frame_0007.jpg.
        Path framePath = frameFilePath(getResolutionCacheDir(pack.getId(), resolution), isLoop, frameIndex);
        if (!Files.isRegularFile(framePath)) {
            return null;
        }
        // A file removed between the check and the open also ends in null; the caller owns and
        // must close the returned stream.
        try {
            return Files.newInputStream(framePath);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Starts or reuses the background job that fills the cache for one pack and resolution.
     * onUpdate runs on the caller's thread for immediate outcomes and on coordinator or worker
     * threads afterwards, so it must tolerate being called from those threads.
     */
    public static CompletableFuture<Void> prepareCacheAsync(
            IntroPack pack,
            VideoResolution resolution,
            Runnable onUpdate
    ) {
        if (pack == null || resolution == null || resolution == VideoResolution.ORIGINAL) {
            return CompletableFuture.completedFuture(null);
        }

        String key = taskKey(pack.getId(), resolution);
        // Only one resolution per pack generates at a time: flags of the pack's other keys are set
        // so their jobs stop at their next check.
        cancelOtherResolutionsForPack(pack.getId(), key);

        // Repeated calls for a key whose job is running and not cancelled share that job and its
        // progress object.
        CompletableFuture<Void> existing = ACTIVE_JOBS.get(key);
        // A cancelled job still running is not reused; a new job for this key queues behind it.
        if (existing != null && !existing.isDone() && !CANCELLATION_FLAGS.get(key).get()) {
            return existing;
        }

        // Valid metadata means no work: progress is marked READY with every frame counted, and a
        // completed future is returned.
        CacheMeta existingMeta = resolveValidMeta(pack, resolution);
        int totalFrames = countPackFrames(pack);
        if (existingMeta != null) {
            // Reuses an existing progress entry when there is one, so holders of that object see
            // it turn READY.
            CacheProgress ready = PROGRESS_MAP.computeIfAbsent(key, k -> new CacheProgress());
            ready.packId = pack.getId();
            ready.packName = pack.getName();
            ready.resolution = resolution;
            ready.totalFrames = totalFrames;
            ready.completedFrames = totalFrames;
            ready.passthrough = existingMeta.passthrough();
            ready.errorMessage = null;
            ready.status = Status.READY;
            if (onUpdate != null) {
                onUpdate.run();
            }
            return CompletableFuture.completedFuture(null);
        }

        // A fresh flag per job; the finally block compares against it to tell whether a newer job
        // for this key has replaced it.
        AtomicBoolean cancelFlag = new AtomicBoolean(false);
        CANCELLATION_FLAGS.put(key, cancelFlag);

        // A new object replaces any older entry for the key, so this job's updates go only to
        // holders of this object.
        CacheProgress progress = new CacheProgress();
        progress.packId = pack.getId();
        progress.packName = pack.getName();
        progress.resolution = resolution;
        progress.totalFrames = totalFrames;
        progress.completedFrames = 0;
        progress.status = Status.GENERATING;
        // Published before the job is submitted so getProgress and getActiveGeneratingProgress
        // report GENERATING at once.
        PROGRESS_MAP.put(key, progress);

        if (onUpdate != null) {
            onUpdate.run();
        }

        // Throwables are turned into progress states here, so the returned future completes
        // normally on failure and on cancellation.
        CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
            try {
                generateCacheBlocking(pack, resolution, progress, cancelFlag, onUpdate);
            } catch (Throwable t) {
                // A throwable raised after cancellation is taken as a result of stopping and
                // reported as IDLE, not FAILED.
                if (!cancelFlag.get()) {
                    ReimaginedIntro.LOGGER.error("Failed generating {} frame cache for pack {}", resolution.getLabel(), pack.getId(), t);
                    progress.errorMessage = t.getMessage() != null ? t.getMessage() : "Cache generation failed";
                    progress.status = Status.FAILED;
                } else {
                    progress.status = Status.IDLE;
                }
            } finally {
                // Runs on success, failure and cancellation, so a later call can start a new job
                // for this key.
                // A newer job for this key has its own flag, and its entry stays.
                if (CANCELLATION_FLAGS.get(key) == cancelFlag) {
                    ACTIVE_JOBS.remove(key);
                }
                if (onUpdate != null) {
                    onUpdate.run();
                }
            }
        }, COORDINATOR_EXECUTOR);

        // Later calls for this key return this future while it is unfinished and not cancelled.
        ACTIVE_JOBS.put(key, future);
        return future;
    }

    /**
     * Cancels the pack's jobs and waits up to 2 seconds for each, drops its in-memory entries,
     * then deletes its whole directory tree, so the next request rebuilds from scratch.
     */
    public static void invalidatePackCache(String packId) {
        if (packId == null || packId.isBlank()) {
            return;
        }
        // Task keys look like "packId::res", while dimension keys start with "packId|".
        String prefix = packId + "::";
        cancelMatchingJobs(prefix);
        VERIFIED_META.keySet().removeIf(k -> k.startsWith(prefix));
        PROGRESS_MAP.keySet().removeIf(k -> k.startsWith(prefix));
        PACK_DIMENSIONS.keySet().removeIf(k -> k.startsWith(packId + "|"));
        deleteDirectoryQuietly(getPackCacheDir(packId));
    }

    /**
     * Same steps as invalidatePackCache applied to every pack, deleting the whole cache root.
     */
    public static void clearAllCache() {
        cancelMatchingJobs(null);
        VERIFIED_META.clear();
        PROGRESS_MAP.clear();
        PACK_DIMENSIONS.clear();
        deleteDirectoryQuietly(getCacheRoot());
    }

    /**
     * Counts every regular file under the root, including markers and .tmp files; a file that
     * vanishes during the walk counts as 0, and a failed walk yields 0.
     */
    public static long getTotalCacheBytes() {
        Path root = getCacheRoot();
        if (!Files.exists(root)) {
            return 0L;
        }
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(Files::isRegularFile)
                    .mapToLong(p -> {
                        try {
                            return Files.size(p);
                        } catch (IOException e) {
                            return 0L;
                        }
                    })
                    .sum();
        } catch (IOException e) {
            return 0L;
        }
    }

    /**
     * Same transcode call and quality that the worker tasks use.
     */
    static byte[] transcodeJpegToResolution(byte[] encodedBytes, VideoResolution resolution) {
        return StbFrameTranscoder.transcodeJpeg(encodedBytes, resolution, JPEG_QUALITY);
    }

    /**
     * Coordinator body with three outcomes: no frames writes a passthrough meta at once; a source
     * needing no downscale wipes the directory and writes a passthrough meta; otherwise frames are
     * transcoded in parallel and the meta is written only after all of them succeed. Failures
     * leave as IOException, which prepareCacheAsync turns into FAILED.
     */
    private static void generateCacheBlocking(
            IntroPack pack,
            VideoResolution resolution,
            CacheProgress progress,
            AtomicBoolean cancelled,
            Runnable onUpdate
    ) throws IOException {
        String key = taskKey(pack.getId(), resolution);
        String fingerprint = buildFingerprint(pack, resolution);
        Path resDir = getResolutionCacheDir(pack.getId(), resolution);

        int introCount = pack.hasIntro() ? pack.getIntroFrameCount() : 0;
        int loopCount = pack.hasLoop() ? pack.getLoopFrameCount() : 0;
        int totalFrames = introCount + loopCount;
        progress.totalFrames = totalFrames;

        if (totalFrames <= 0) {
            Files.createDirectories(resDir);
            writeMeta(resDir, fingerprint, true);
            VERIFIED_META.put(key, new CacheMeta(fingerprint, true));
            progress.passthrough = true;
            progress.status = Status.READY;
            return;
        }

        // The probe may read a frame from the pack, so cancellation is checked right after it.
        int[] sampleDims = getPackSourceDimensions(pack);
        if (cancelled.get()) {
            progress.status = Status.IDLE;
            return;
        }
        if (sampleDims == null) {
            throw new IOException("Unable to read sample frame dimensions for pack " + pack.getId());
        }

        // Any old frames are removed and readers fall back to the pack's own frames through the
        // passthrough meta.
        if (!resolution.needsDownscale(sampleDims[1])) {
            deleteDirectoryQuietly(resDir);
            Files.createDirectories(resDir);
            writeMeta(resDir, fingerprint, true);
            VERIFIED_META.put(key, new CacheMeta(fingerprint, true));
            progress.passthrough = true;
            progress.completedFrames = totalFrames;
            progress.status = Status.READY;
            ReimaginedIntro.LOGGER.info("Pack {} ({}x{}) already fits {}; skipping disk transcode",
                    pack.getId(), sampleDims[0], sampleDims[1], resolution.getLabel());
            return;
        }

        // Keeps frames already on disk only when a pending marker for this same fingerprint exists
        // and no meta file does; otherwise the directory is wiped and a fresh marker is written.
        preparePendingDirectory(resDir, fingerprint);
        Path introDir = resDir.resolve("intro");
        Path loopDir = resDir.resolve("loop");
        if (introCount > 0) {
            Files.createDirectories(introDir);
        }
        if (loopCount > 0) {
            Files.createDirectories(loopDir);
        }

        // completed is shared by all tasks of this job; anyFailed makes the remaining tasks skip
        // as soon as one frame fails.
        AtomicInteger completed = new AtomicInteger(0);
        AtomicBoolean anyFailed = new AtomicBoolean(false);

        // Intro frames are queued first, then loop frames, each numbered from 1.
        List<CompletableFuture<Void>> frameTasks = new ArrayList<>(totalFrames);
        for (int i = 1; i <= introCount; i++) {
            frameTasks.add(submitFrameTask(pack, resolution, false, i, resDir, progress, completed, cancelled, anyFailed, onUpdate));
        }
        for (int i = 1; i <= loopCount; i++) {
            frameTasks.add(submitFrameTask(pack, resolution, true, i, resDir, progress, completed, cancelled, anyFailed, onUpdate));
        }

        // Each task catches its own throwables, so join returns normally and frame errors show up
        // only through anyFailed.
        CompletableFuture.allOf(frameTasks.toArray(new CompletableFuture[0])).join();

        // Cancellation leaves the pending marker and finished frames in place, so a later job with
        // the same fingerprint can reuse them.
        if (cancelled.get()) {
            progress.status = Status.IDLE;
            return;
        }
        if (anyFailed.get()) {
            throw new IOException("One or more frames failed to transcode for " + pack.getId());
        }

        // The meta file is written only once every frame is on disk, so valid metadata implies a
        // full set; the pending marker is removed after it.
        writeMeta(resDir, fingerprint, false);
        Files.deleteIfExists(resDir.resolve(PENDING_FILE));
        VERIFIED_META.put(key, new CacheMeta(fingerprint, false));
        progress.passthrough = false;
        progress.completedFrames = totalFrames;
        progress.status = Status.READY;
        ReimaginedIntro.LOGGER.info("Cached {} downscaled {} frames for pack {}", totalFrames, resolution.getLabel(), pack.getId());
    }

    /**
     * Schedules one frame on the worker pool: skips when cancelled or after another failure,
     * counts a non-empty frame left by an earlier run as done, and otherwise reads, transcodes and
     * writes the frame under a temporary name before moving it into place.
     */
    private static CompletableFuture<Void> submitFrameTask(
            IntroPack pack,
            VideoResolution resolution,
            boolean isLoop,
            int frameIndex,
            Path resDir,
            CacheProgress progress,
            AtomicInteger completed,
            AtomicBoolean cancelled,
            AtomicBoolean anyFailed,
            Runnable onUpdate
    ) {
        return CompletableFuture.runAsync(() -> {
            if (cancelled.get() || anyFailed.get()) {
                return;
            }
            Path dest = frameFilePath(resDir, isLoop, frameIndex);
            try {
                // A non-empty file here can only come from an earlier run with the same
                // fingerprint, because preparePendingDirectory wipes the directory for any other
                // fingerprint.
                if (Files.isRegularFile(dest) && Files.size(dest) > 0) {
                    progress.completedFrames = completed.incrementAndGet();
                    // Callbacks fire every 10 completed frames and at the last one, e.g. at 10,
                    // 20, ... 120 and 125 for 125 frames, which limits update calls.
                    if (onUpdate != null && (progress.completedFrames % 10 == 0 || progress.completedFrames == progress.totalFrames)) {
                        onUpdate.run();
                    }
                    return;
                }

                byte[] originalBytes;
                try (InputStream is = isLoop
                        ? pack.openLoopFrame(frameIndex)
                        : pack.openIntroFrame(frameIndex)) {
                    // A missing stream counts as a failure, so the job fails instead of leaving a
                    // gap in the cache.
                    if (is == null) {
                        throw new IOException("Missing frame stream: " + (isLoop ? "loop" : "intro") + " #" + frameIndex);
                    }
                    originalBytes = is.readAllBytes();
                }

                // Cancellation and other failures are checked again after the read, before the
                // transcode starts.
                if (cancelled.get() || anyFailed.get()) {
                    return;
                }

                byte[] resizedJpeg = StbFrameTranscoder.transcodeJpeg(originalBytes, resolution, JPEG_QUALITY);
                if (resizedJpeg == null) {
                    throw new IOException("STB transcode returned null for frame #" + frameIndex);
                }

                // e.g. frame_0007.jpg.tmp beside the target; when the atomic move works, readers
                // never see a half-written file under the final name.
                Path tmp = dest.resolveSibling(dest.getFileName() + ".tmp");
                Files.write(tmp, resizedJpeg);
                try {
                    Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException atomicUnsupported) {
                    Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING);
                }

                int done = completed.incrementAndGet();
                progress.completedFrames = done;
                if (onUpdate != null && (done % 10 == 0 || done == progress.totalFrames)) {
                    onUpdate.run();
                }
            } catch (Throwable t) {
                // Any throwable, including runtime errors from the transcoder, marks the whole job
                // failed, while this frame's future still completes normally.
                anyFailed.set(true);
                ReimaginedIntro.LOGGER.error("Failed caching {} frame #{} for pack {}", isLoop ? "loop" : "intro", frameIndex, pack.getId(), t);
            }
        }, WORKER_EXECUTOR);
    }

    /**
     * Tries intro frame 1, then loop frame 1 when there is no intro or it has no stream; an I/O
     * error yields null, and a sample that stays null is passed to probeDimensions as is.
     */
    private static int[] probeFirstFrameDimensions(IntroPack pack, int introCount, int loopCount) {
        byte[] sample = null;
        try {
            if (introCount > 0) {
                try (InputStream is = pack.openIntroFrame(1)) {
                    if (is != null) {
                        sample = is.readAllBytes();
                    }
                }
            }
            if (sample == null && loopCount > 0) {
                try (InputStream is = pack.openLoopFrame(1)) {
                    if (is != null) {
                        sample = is.readAllBytes();
                    }
                }
            }
        } catch (IOException e) {
            return null;
        }
        return StbFrameTranscoder.probeDimensions(sample);
    }

    /**
     * Returns metadata only when its fingerprint equals the one built from the pack now. Memory is
     * checked first and a stale entry is dropped; then the meta file's "fingerprint=" and
     * "passthrough=" lines are parsed and a match is remembered.
     */
    private static CacheMeta resolveValidMeta(IntroPack pack, VideoResolution resolution) {
        String key = taskKey(pack.getId(), resolution);
        String expectedFp = buildFingerprint(pack, resolution);

        CacheMeta cached = VERIFIED_META.get(key);
        if (cached != null) {
            if (expectedFp.equals(cached.fingerprint())) {
                return cached;
            }
            VERIFIED_META.remove(key);
        }

        Path metaFile = getResolutionCacheDir(pack.getId(), resolution).resolve(META_FILE);
        if (!Files.isRegularFile(metaFile)) {
            return null;
        }
        try {
            String content = Files.readString(metaFile, StandardCharsets.UTF_8);
            String fp = null;
            boolean passthrough = false;
            // Lines are trimmed and matched by prefix: unknown lines are ignored, a missing
            // passthrough line means false, and a missing fingerprint line fails the comparison
            // below.
            for (String line : content.split("\n")) {
                String trimmed = line.trim();
                if (trimmed.startsWith("fingerprint=")) {
                    fp = trimmed.substring("fingerprint=".length());
                } else if (trimmed.startsWith("passthrough=")) {
                    passthrough = Boolean.parseBoolean(trimmed.substring("passthrough=".length()));
                }
            }
            if (!expectedFp.equals(fp)) {
                return null;
            }
            CacheMeta meta = new CacheMeta(fp, passthrough);
            VERIFIED_META.put(key, meta);
            return meta;
        } catch (IOException e) {
            return null;
        }
    }

    private static void preparePendingDirectory(Path resDir, String fingerprint) throws IOException {
        Path pendingFile = resDir.resolve(PENDING_FILE);
        Path metaFile = resDir.resolve(META_FILE);

        boolean resumable = false;
        // A marker alongside a meta file means the directory was already finished, so it is not
        // resumed.
        if (Files.isRegularFile(pendingFile) && !Files.exists(metaFile)) {
            try {
                String existing = Files.readString(pendingFile, StandardCharsets.UTF_8).trim();
                resumable = fingerprint.equals(existing);
            } catch (IOException ignored) {
                resumable = false;
            }
        }

        // Removes frames written for any other fingerprint, e.g. after a pack version change,
        // before writing the new marker.
        if (!resumable) {
            deleteDirectoryQuietly(resDir);
            Files.createDirectories(resDir);
            Files.writeString(pendingFile, fingerprint, StandardCharsets.UTF_8);
        }
    }

    /**
     * Writes to a .tmp file and moves it over the meta file, so with an atomic move readers see
     * either the old or the new full content; a plain replacing move is the fallback.
     */
    private static void writeMeta(Path resDir, String fingerprint, boolean passthrough) throws IOException {
        Path metaFile = resDir.resolve(META_FILE);
        Path tmp = resDir.resolve(META_FILE + ".tmp");
        String content = "fingerprint=" + fingerprint + "\n" +
                "passthrough=" + passthrough + "\n";
        Files.writeString(tmp, content, StandardCharsets.UTF_8);
        try {
            Files.move(tmp, metaFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Files.move(tmp, metaFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Four-digit zero padding: 7 gives frame_0007.jpg, while 12345 grows to frame_12345.jpg.
     */
    private static Path frameFilePath(Path resDir, boolean isLoop, int frameIndex) {
        return resDir.resolve(isLoop ? "loop" : "intro")
                .resolve(String.format(Locale.ROOT, "frame_%04d.jpg", frameIndex));
    }

    private static int countPackFrames(IntroPack pack) {
        // A section the pack lacks counts as 0, matching the counts in the fingerprint.
        int intro = pack.hasIntro() ? pack.getIntroFrameCount() : 0;
        int loop = pack.hasLoop() ? pack.getLoopFrameCount() : 0;
        return intro + loop;
    }

    /**
     * Only sets flags and does not wait; a stopped job ends as IDLE.
     */
    private static void cancelOtherResolutionsForPack(String packId, String activeKey) {
        String prefix = packId + "::";
        for (var entry : CANCELLATION_FLAGS.entrySet()) {
            if (entry.getKey().startsWith(prefix) && !entry.getKey().equals(activeKey)) {
                entry.getValue().set(true);
            }
        }
    }

    /**
     * A null prefix matches every key. Flags are set first, then each matching job is waited on
     * for at most 2 seconds, so work is more likely to have stopped before callers delete files;
     * timeouts and job errors are ignored.
     */
    private static void cancelMatchingJobs(String prefixOrNull) {
        for (var entry : CANCELLATION_FLAGS.entrySet()) {
            if (prefixOrNull != null && !entry.getKey().startsWith(prefixOrNull)) {
                continue;
            }
            entry.getValue().set(true);
        }
        List<CompletableFuture<Void>> toWait = new ArrayList<>();
        for (var entry : ACTIVE_JOBS.entrySet()) {
            if (prefixOrNull != null && !entry.getKey().startsWith(prefixOrNull)) {
                continue;
            }
            toWait.add(entry.getValue());
        }
        for (CompletableFuture<Void> job : toWait) {
            try {
                job.get(2, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                // Best effort cancellation
            }
        }
    }

    /**
     * Reverse path order puts deeper paths before their parents, e.g. intro/frame_0001.jpg before
     * intro, so children are deleted first; an entry that fails to delete is skipped, so
     * directories may remain.
     */
    private static void deleteDirectoryQuietly(Path dir) {
        if (dir == null || !Files.exists(dir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (IOException ignored) {
                            // Best effort cleanup
                        }
                    });
        } catch (IOException ignored) {
            // Best effort cleanup
        }
    }
}
