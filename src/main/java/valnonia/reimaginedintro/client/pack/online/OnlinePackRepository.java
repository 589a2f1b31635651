/*
 * Downloads the online pack catalog, thumbnails and pack zips, and installs finished zips into the
 * intros directory. Every request goes through openValidatedConnection, which checks the URL's
 * scheme and host and follows each redirect by hand so that each hop is checked again. A pack
 * download streams to a part file on the network pool, optionally checks it against a SHA-256
 * hash, checks that it is a non-empty zip, then moves it into place on the client thread and
 * reloads the packs. Catalog state and per-key DownloadProgress objects are shared static state
 * that the UI polls while the network threads write to it.
 */
package valnonia.reimaginedintro.client.pack.online;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipFile;

import net.minecraft.client.Minecraft;

import valnonia.reimaginedintro.ReimaginedIntro;
import valnonia.reimaginedintro.client.FrameStreamer;
import valnonia.reimaginedintro.client.PanoramaOverlayManager;
import valnonia.reimaginedintro.client.config.ModConfig;
import valnonia.reimaginedintro.client.pack.FrameCacheManager;
import valnonia.reimaginedintro.client.pack.IntroPack;
import valnonia.reimaginedintro.client.pack.IntroPackManager;
import valnonia.reimaginedintro.client.pack.ZipIntroPack;

/**
 * Fetches the remote registry, thumbnails, and pack downloads (URL or SHA-256 verified).
 * <p>
 * Thread model: network I/O runs on {@link #NETWORK_EXECUTOR}; pack install/replace runs on the
 * Minecraft client thread.
 */
public class OnlinePackRepository {

    /**
     * Both timeouts are set on each connection, so each redirect hop gets its own connect and read
     * limits.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 20_000;
    private static final int MAX_REDIRECTS = 5;
    private static final long MAX_THUMBNAIL_BYTES = 8 * 1024 * 1024;
    /**
     * 512 MiB, written as a long literal; the download loop compares the running byte count
     * against it.
     */
    private static final long MAX_PACK_BYTES = 512L * 1024 * 1024;
    private static final String USER_AGENT = "ReimaginedIntro/4.0 (Minecraft Mod)";

    /**
     * Three daemon threads, so network work never keeps the JVM alive on exit; callbacks passed to
     * the async methods usually run on these threads.
     */
    private static final ExecutorService NETWORK_EXECUTOR = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "ReimaginedIntro-Net");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Written by the network thread and read by UI code; volatile makes each new value visible to
     * the other thread.
     */
    private static volatile List<RemoteIntroPack> cachedCatalog = Collections.emptyList();
    private static volatile boolean fetchingCatalog = false;
    private static volatile String catalogError = null;
    private static volatile boolean catalogLoadedOnce = false;

    /**
     * Keyed by pack id for registry packs and by "url_" plus a hash for direct URLs; entries stay
     * after COMPLETED or FAILED until they are cleared or replaced.
     */
    private static final Map<String, DownloadProgress> downloadStates = new ConcurrentHashMap<>();

    public enum Status { IDLE, DOWNLOADING, INSTALLING, COMPLETED, FAILED }

    public static class DownloadProgress {
        public volatile Status status = Status.IDLE;
        public volatile long bytesDownloaded = 0;
        public volatile long totalBytes = -1;
        public volatile String errorMessage = null;

        /**
         * Returns -1 when the size is unknown (content length -1) so the caller can show an
         * indeterminate bar; for example, 750 of 1000 bytes gives 75, and the result is clamped to
         * 0..100.
         */
        public int getPercent() {
            if (totalBytes <= 0) return -1;
            return (int) Math.min(100, Math.max(0, (bytesDownloaded * 100) / totalBytes));
        }
    }

    public static List<RemoteIntroPack> getCachedCatalog() { return cachedCatalog; }
    public static boolean isFetchingCatalog() { return fetchingCatalog; }
    public static String getCatalogError() { return catalogError; }
    public static boolean hasLoadedCatalogOnce() { return catalogLoadedOnce; }

    public static DownloadProgress getDownloadProgress(String packKey) {
        return downloadStates.get(packKey);
    }

    /**
     * Removes only FAILED entries, so an active or completed download keeps its progress object.
     */
    public static void clearFailedState(String packKey) {
        DownloadProgress p = downloadStates.get(packKey);
        if (p != null && p.status == Status.FAILED) {
            downloadStates.remove(packKey);
        }
    }

    /** Clears download UI state for a pack id or direct-url key. */
    public static void clearDownloadState(String packKey) {
        if (packKey != null) {
            downloadStates.remove(packKey);
        }
    }

    /**
     * Loads the registry JSON on the network thread, then invokes {@code onComplete} on that same thread
     * once the fetch has finished (successfully or not).
     */
    public static CompletableFuture<List<RemoteIntroPack>> fetchCatalogAsync(boolean forceRefresh, Runnable onComplete) {
        // A good, non-empty cached catalog is returned at once and onComplete runs on the calling
        // thread, not the network thread.
        if (!forceRefresh && catalogLoadedOnce && catalogError == null && !cachedCatalog.isEmpty()) {
            if (onComplete != null) onComplete.run();
            return CompletableFuture.completedFuture(cachedCatalog);
        }
        // If a fetch is already running, the current cache is returned and this caller's
        // onComplete is never run; only the running fetch's callback fires.
        if (fetchingCatalog) {
            return CompletableFuture.completedFuture(cachedCatalog);
        }
        // Clearing the old error here lets the UI show a loading state rather than the last
        // failure.
        fetchingCatalog = true;
        catalogError = null;

        return CompletableFuture.supplyAsync(() -> {
            String primaryUrl = ModConfig.get().getEffectiveRegistryUrl();
            try {
                List<RemoteIntroPack> packs = fetchCatalogFromUrl(primaryUrl);
                cachedCatalog = Collections.unmodifiableList(packs);
                catalogLoadedOnce = true;
                catalogError = null;
                return cachedCatalog;
            } catch (Exception primaryEx) {
                ReimaginedIntro.LOGGER.error("Failed to fetch online intro pack catalog from " + primaryUrl, primaryEx);
                catalogError = primaryEx.getMessage() != null ? primaryEx.getMessage() : "Connection failed";
                // On failure the previous catalog is kept and returned, so the list shown before a
                // failed refresh stays usable.
                return cachedCatalog;
            } finally {
                // The flag is cleared before onComplete runs, so the callback sees the fetch as
                // finished and can start another one.
                fetchingCatalog = false;
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        }, NETWORK_EXECUTOR);
    }

    /**
     * Parses the response body as UTF-8; the connection is disconnected only after parsing ends,
     * whether or not it succeeds.
     */
    private static List<RemoteIntroPack> fetchCatalogFromUrl(String rawUrl) throws IOException {
        HttpURLConnection conn = openValidatedConnection(rawUrl);
        try (InputStream is = new BufferedInputStream(conn.getInputStream());
             InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
            return RemoteIntroPack.parseRegistry(reader);
        } finally {
            conn.disconnect();
        }
    }

    /** Fetches thumbnail bytes on the network executor; returns null on any failure. */
    public static CompletableFuture<byte[]> downloadThumbnailAsync(String rawUrl) {
        return CompletableFuture.supplyAsync(() -> {
            // A blank URL returns null without opening a connection.
            if (rawUrl == null || rawUrl.trim().isEmpty()) {
                return null;
            }
            try {
                HttpURLConnection conn = openValidatedConnection(rawUrl);
                try (InputStream is = conn.getInputStream();
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buf = new byte[8192];
                    long total = 0;
                    int read;
                    while ((read = is.read(buf)) != -1) {
                        total += read;
                        // The limit is checked before the chunk is written, so the buffer never
                        // holds more than 8 MiB.
                        if (total > MAX_THUMBNAIL_BYTES) {
                            throw new IOException("Thumbnail exceeds size limit");
                        }
                        out.write(buf, 0, read);
                    }
                    return out.toByteArray();
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                ReimaginedIntro.LOGGER.debug("Failed to load remote thumbnail from {}: {}", rawUrl, e.getMessage());
                return null;
            }
        }, NETWORK_EXECUTOR);
    }

    public static CompletableFuture<Boolean> downloadPackAsync(RemoteIntroPack pack, Runnable onStateChanged) {
        // Registry packs use their id as the state key, id.zip as the file name and the id as the
        // pack to replace, and they pass the registry hash for checking.
        String key = pack.getId();
        return downloadZipInternalAsync(key, pack.getDownloadUrl(), key + ".zip", pack.getSha256(), pack.getId(), onStateChanged);
    }

    public static CompletableFuture<Boolean> downloadFromDirectUrlAsync(String rawUrl, Runnable onStateChanged) {
        String normalized = normalizeUserUrl(rawUrl);
        String fileName = inferZipFileName(normalized);
        // The same normalized URL always maps to the same key, so a second request for it while
        // the first is running is rejected in downloadZipInternalAsync.
        String key = "url_" + Integer.toHexString(normalized.hashCode());
        // With no replace id, whether an installed pack is replaced depends only on its zip file
        // name matching this download's.
        return downloadZipInternalAsync(key, normalized, fileName, null, null, onStateChanged);
    }

    private static CompletableFuture<Boolean> downloadZipInternalAsync(String stateKey, String downloadUrl,
                                                                         String defaultFileName, String expectedSha256,
                                                                         String replacePackId, Runnable onStateChanged) {
        // Returns false at once if this key is downloading or installing; a finished or failed
        // entry is replaced by a fresh progress object.
        DownloadProgress existing = downloadStates.get(stateKey);
        if (existing != null && (existing.status == Status.DOWNLOADING || existing.status == Status.INSTALLING)) {
            return CompletableFuture.completedFuture(false);
        }
        DownloadProgress progress = new DownloadProgress();
        progress.status = Status.DOWNLOADING;
        downloadStates.put(stateKey, progress);
        // This first notification runs on the caller's thread so the UI can show DOWNLOADING
        // before the network task starts.
        if (onStateChanged != null) {
            onStateChanged.run();
        }

        return CompletableFuture.supplyAsync(() -> {
            Path introsDir = IntroPackManager.getIntrosDir();
            Path partFile = null;
            try {
                Files.createDirectories(introsDir);
                String safeName = sanitizeZipFileName(defaultFileName);
                // The part file carries the download's key, so downloads with the same file name
                // do not share one.
                partFile = introsDir.resolve(".downloading_" + Integer.toHexString(stateKey.hashCode()) + "_" + safeName + ".part");
                HttpURLConnection conn = openValidatedConnection(downloadUrl);
                try {
                    // Is -1 when the server sends no length, which getPercent turns into an
                    // unknown percentage.
                    long contentLen = conn.getContentLengthLong();
                    progress.totalBytes = contentLen;
                    // Hashing is turned on only when a non-empty hash is expected; direct URL
                    // downloads pass null and skip it.
                    MessageDigest sha256Digest = expectedSha256 != null && !expectedSha256.isEmpty()
                            ? MessageDigest.getInstance("SHA-256") : null;

                    try (InputStream in = new BufferedInputStream(conn.getInputStream());
                         OutputStream out = Files.newOutputStream(partFile)) {
                        byte[] buf = new byte[16384];
                        int read;
                        long lastNotify = 0;
                        while ((read = in.read(buf)) != -1) {
                            progress.bytesDownloaded += read;
                            // The byte count is checked before writing, so the part file never
                            // goes past the limit; the catch block then deletes it.
                            if (progress.bytesDownloaded > MAX_PACK_BYTES) {
                                throw new IOException("Pack exceeds " + (MAX_PACK_BYTES / (1024 * 1024)) + " MB limit");
                            }
                            out.write(buf, 0, read);
                            if (sha256Digest != null) {
                                sha256Digest.update(buf, 0, read);
                            }
                            // Progress callbacks are throttled to at most one per 150 ms to avoid
                            // flooding the UI during fast downloads.
                            long now = System.currentTimeMillis();
                            if (onStateChanged != null && now - lastNotify > 150) {
                                lastNotify = now;
                                onStateChanged.run();
                            }
                        }
                    }

                    if (sha256Digest != null) {
                        // The digest is lowercase hex and is compared ignoring case, so an
                        // uppercase expected hash also matches.
                        String actualHash = bytesToHex(sha256Digest.digest());
                        if (!actualHash.equalsIgnoreCase(expectedSha256)) {
                            throw new IOException("Checksum mismatch (SHA-256)");
                        }
                    }
                } finally {
                    conn.disconnect();
                }

                progress.status = Status.INSTALLING;
                if (onStateChanged != null) onStateChanged.run();

                // Runs before the install step, so a corrupt or empty download never replaces an
                // installed pack.
                validateZipFile(partFile);
                Path finalPart = partFile;
                Path defaultTarget = introsDir.resolve(safeName);

                // Moves the file and reloads packs; it runs on the client thread because it
                // changes the pack list and may stop the active pack's playback.
                Runnable installTask = () -> {
                    try {
                        Path targetFile = defaultTarget;
                        // A URL download whose file name is an installed pack's zip replaces that
                        // pack.
                        String replaceId = replacePackId != null ? replacePackId : IntroPackManager.getAvailablePacks().stream()
                                .filter(p -> p instanceof ZipIntroPack zip && defaultTarget.toFile().equals(zip.getZipFile()))
                                .map(IntroPack::getId).findFirst().orElse(null);
                        if (replaceId != null) {
                            // Cached frames of the old pack are dropped so the replaced pack does
                            // not show stale frames.
                            FrameCacheManager.invalidatePackCache(replaceId);

                            IntroPack existingPack = IntroPackManager.getPack(replaceId);
                            if (existingPack instanceof ZipIntroPack zipPack) {
                                if (zipPack.getZipFile() != null) {
                                    // The new zip takes over the installed pack's file path, so
                                    // the replaced pack keeps its file name.
                                    targetFile = zipPack.getZipFile().toPath();
                                }
                                // When the pack being replaced is active, frame streaming and the
                                // panorama overlay are stopped before its zip is closed.
                                if (IntroPackManager.getActivePack() == existingPack) {
                                    FrameStreamer.cleanup();
                                    PanoramaOverlayManager.cleanup();
                                }
                                // Closing releases the pack's handle on the zip before the move
                                // overwrites that file.
                                zipPack.close();
                            }
                        }
                        Files.move(finalPart, targetFile, StandardCopyOption.REPLACE_EXISTING);
                        IntroPackManager.reloadPacks();
                        ReimaginedIntro.LOGGER.info("Downloaded and installed intro pack: {}", targetFile.getFileName());
                    } catch (IOException ioEx) {
                        // The unchecked wrapper lets the IOException leave the Runnable; join then
                        // throws it as a CompletionException, which the outer catch handles.
                        throw new RuntimeException(ioEx);
                    }
                };

                Minecraft mc = Minecraft.getInstance();
                // Minecraft acts as an Executor here: from the network thread the install task is
                // queued on the client thread and this thread waits for it, while on the client
                // thread it runs directly.
                if (mc != null && !mc.isSameThread()) {
                    CompletableFuture.runAsync(installTask, mc).join();
                } else {
                    installTask.run();
                }
                // The part file has been moved, so clearing the reference stops the catch block
                // from trying to delete it.
                partFile = null;

                progress.status = Status.COMPLETED;
                if (onStateChanged != null) onStateChanged.run();
                return true;
            } catch (Exception e) {
                ReimaginedIntro.LOGGER.error("Failed to download intro pack from " + downloadUrl, e);
                progress.status = Status.FAILED;
                progress.errorMessage = e.getMessage() != null ? e.getMessage() : "Download failed";
                // Removes a partial or rejected download so no part file is left in the intros
                // directory.
                if (partFile != null) {
                    try {
                        Files.deleteIfExists(partFile);
                    } catch (IOException ignored) {
                    }
                }
                if (onStateChanged != null) onStateChanged.run();
                return false;
            }
        }, NETWORK_EXECUTOR);
    }

    /**
     * Zip entry names are read as UTF-8; an archive with no entries counts as invalid.
     */
    public static void validateZipFile(Path zipPath) throws IOException {
        if (!Files.exists(zipPath) || Files.size(zipPath) == 0) {
            throw new IOException("Downloaded file is empty");
        }
        try (ZipFile zf = new ZipFile(zipPath.toFile(), StandardCharsets.UTF_8)) {
            if (!zf.entries().hasMoreElements()) {
                throw new IOException("Downloaded ZIP archive is empty");
            }
        } catch (IOException e) {
            throw new IOException("Invalid ZIP archive: " + e.getMessage(), e);
        }
    }

    public static String normalizeUserUrl(String rawUrl) {
        if (rawUrl == null) return "";
        String trimmed = rawUrl.trim();
        if (trimmed.startsWith("https://github.com/") && trimmed.contains("/blob/")) {
            trimmed = trimmed.replaceFirst("^https://github\\.com/", "https://raw.githubusercontent.com/")
                    .replaceFirst("/blob/", "/");
        }
        return trimmed;
    }

    public static URI validateHttpUri(String rawUrl) throws IOException {
        if (rawUrl == null || rawUrl.trim().isEmpty()) {
            throw new IOException("Empty URL");
        }
        try {
            URI uri = URI.create(rawUrl.trim());
            String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : "";
            if (!"https".equals(scheme) && !"http".equals(scheme)) {
                throw new IOException("Only HTTP/HTTPS URLs are supported");
            }
            // A URL such as "http:/x" parses but has no host, and is rejected here.
            if (uri.getHost() == null || uri.getHost().isEmpty()) {
                throw new IOException("Invalid URL host");
            }
            return uri;
        } catch (IllegalArgumentException e) {
            throw new IOException("Malformed URL: " + e.getMessage(), e);
        }
    }

    private static HttpURLConnection openValidatedConnection(String rawUrl) throws IOException {
        String currentUrl = rawUrl;
        // hops runs from 0 to MAX_REDIRECTS, so up to six requests are made and five redirects are
        // followed before giving up.
        for (int hops = 0; hops <= MAX_REDIRECTS; hops++) {
            URI uri = validateHttpUri(currentUrl);
            URL url = uri.toURL();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Redirects are followed by this loop instead of automatically, so each target's
            // scheme and host is checked by validateHttpUri.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Accept", "*/*");
            // This call sends the request; all later checks work on the response status.
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER
                    || code == 307
                    || code == 308) {
                String location = conn.getHeaderField("Location");
                conn.disconnect();
                if (location == null || location.isEmpty()) {
                    throw new IOException("Redirect without Location header");
                }
                // A relative Location such as "/files/p.zip" is resolved against the current URI
                // before the next hop.
                currentUrl = uri.resolve(location).toString();
                continue;
            }
            // The connection is returned only on a 2xx status and is open, so the caller must
            // disconnect it.
            if (code < 200 || code >= 300) {
                conn.disconnect();
                throw new IOException("HTTP " + code);
            }
            return conn;
        }
        throw new IOException("Too many redirects");
    }

    public static String inferZipFileName(String rawUrl) {
        try {
            // URI.create throws on invalid syntax, and that is caught below so the timestamp name
            // is used instead.
            String path = URI.create(rawUrl).getPath();
            if (path != null) {
                int slash = path.lastIndexOf('/');
                String last = slash >= 0 ? path.substring(slash + 1) : path;
                if (!last.isEmpty()) {
                    return sanitizeZipFileName(last);
                }
            }
        } catch (Exception ignored) {
        }
        return "downloaded_intro_" + System.currentTimeMillis() + ".zip";
    }

    public static String sanitizeZipFileName(String rawName) {
        String cleaned = rawName == null ? "" : rawName.trim();
        // Every character outside letters, digits, '_', '.' and '-' becomes '_', so "my pack
        // (v2).zip" becomes "my_pack__v2_.zip" and path separators cannot stay in the name.
        cleaned = cleaned.replaceAll("[^a-zA-Z0-9_.-]", "_");
        // Runs of two or more dots become one '_', for example "a..b" becomes "a_b", so the name
        // cannot contain "..".
        cleaned = cleaned.replaceAll("\\.\\.+", "_");
        if (cleaned.isEmpty() || cleaned.equals(".zip")) {
            cleaned = "intro_pack";
        }
        // The extension check ignores case, so "PACK.ZIP" is kept as it is and "pack" becomes
        // "pack.zip".
        if (!cleaned.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            cleaned = cleaned + ".zip";
        }
        return cleaned;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xF undoes sign extension on negative bytes; for example 0xA7 gives
            // "a7".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
