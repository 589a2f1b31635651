/*
 * Intro pack read from a zip archive. The constructor opens the archive and scans its entries
 * twice: first to find the manifest and the folder that holds it, then to index frame images,
 * audio, thumbnail and panorama entries relative to that folder. Frame entry names are sorted so
 * that a 1-based frame index maps to name order. Every open method is synchronized and reads
 * through one shared ZipFile, which is reopened lazily after close.
 */
package valnonia.reimaginedintro.client.pack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import valnonia.reimaginedintro.ReimaginedIntro;

public class ZipIntroPack implements IntroPack {
    /**
     * Kept apart from the ZipFile so the archive can be reopened after close, and for file size
     * and uninstalling.
     */
    private final File zipFileOnDisk;
    /**
     * Null after close until the next openEntry reopens it.
     */
    private ZipFile zipFile;
    private IntroPackManifest manifest;

    private final List<String> introFrameEntries = new ArrayList<>();
    private final List<String> loopFrameEntries = new ArrayList<>();
    private String audioEntry;
    private String thumbnailEntry;
    private String panoramaOverlayEntry;
    /**
     * Slots 0 to 5 hold the entry names for panorama_0.png to panorama_5.png.
     */
    private final String[] panoramaFaces = new String[6];

    /**
     * If indexing throws, the archive is closed before rethrowing, and anything that is not an
     * IOException is wrapped in one so callers deal with a single exception type.
     */
    public ZipIntroPack(File file) throws IOException {
        this.zipFileOnDisk = file;
        this.zipFile = new ZipFile(file, StandardCharsets.UTF_8);
        try {
            initialize();
        } catch (Throwable t) {
            close();
            if (t instanceof IOException io) {
                throw io;
            }
            throw new IOException("Failed to initialize zip intro pack: " + file.getName(), t);
        }
    }

    public File getZipFile() {
        return zipFileOnDisk;
    }

    @Override
    public long getFileSizeBytes() {
        return zipFileOnDisk != null ? zipFileOnDisk.length() : 0L;
    }

    private void initialize() throws IOException {
        // Find manifest + base prefix
        String basePrefix = "";
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String norm = entry.getName().replace('\\', '/');
            // The first entry ending in either manifest name wins; the part before that name
            // becomes the base prefix, so "pack/intro_pack.json" gives "pack/" and a manifest at
            // the root gives "".
            if (norm.endsWith("intro_pack.json") || norm.endsWith("intro.json")) {
                int suffixLen = norm.endsWith("intro_pack.json") ? "intro_pack.json".length() : "intro.json".length();
                basePrefix = norm.substring(0, norm.length() - suffixLen);
                try (InputStream is = zipFile.getInputStream(entry);
                     InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                    manifest = IntroPackManifest.parse(reader);
                } catch (Exception e) {
                    // A parse failure leaves manifest null so the fallback below applies, while
                    // the base prefix found here is still used.
                    ReimaginedIntro.LOGGER.error("Failed to parse manifest in " + zipFileOnDisk.getName(), e);
                }
                break;
            }
        }

        // Without a manifest, the lowercase file name without its extension becomes both id and
        // name, so "Sunset.zip" gives "sunset".
        if (manifest == null) {
            manifest = new IntroPackManifest();
            String rawName = zipFileOnDisk.getName();
            int dot = rawName.lastIndexOf('.');
            String id = dot != -1 ? rawName.substring(0, dot) : rawName;
            id = id.toLowerCase();
            manifest.setId(id);
            manifest.setName(id);
        }

        // Index contents
        entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory()) continue;

            String name = entry.getName();
            String norm = name.replace('\\', '/');
            // Entries outside the manifest's folder are skipped; with an empty prefix every entry
            // is considered.
            if (!basePrefix.isEmpty() && !norm.startsWith(basePrefix)) continue;

            String rel = norm.substring(basePrefix.length());
            if (rel.startsWith("intro/") && isImageFile(rel)) {
                // The original entry name is stored rather than the normalized path so that
                // getEntry can find it again.
                introFrameEntries.add(name);
            } else if (rel.startsWith("loop/") && isImageFile(rel)) {
                loopFrameEntries.add(name);
            } else if (rel.equalsIgnoreCase("intro/audio.ogg") || rel.equalsIgnoreCase("intro/sound.ogg") || rel.equalsIgnoreCase("audio.ogg")) {
                audioEntry = name;
            } else if (rel.equalsIgnoreCase("thumbnail.png")) {
                thumbnailEntry = name;
            } else if (thumbnailEntry == null && (rel.equalsIgnoreCase("thumbnail.jpg") || rel.equalsIgnoreCase("pack.png"))) {
                thumbnailEntry = name;
            } else if (rel.equalsIgnoreCase("panorama/panorama_overlay.png")) {
                panoramaOverlayEntry = name;
            } else {
                for (int i = 0; i < 6; i++) {
                    if (rel.equalsIgnoreCase("panorama/panorama_" + i + ".png")) {
                        panoramaFaces[i] = name;
                        break;
                    }
                }
            }
        }

        // The order is plain text order, so frames need zero-padded numbers: "frame_10.png" sorts
        // before "frame_2.png", while "frame_0002" sorts before "frame_0010".
        introFrameEntries.sort(String.CASE_INSENSITIVE_ORDER);
        loopFrameEntries.sort(String.CASE_INSENSITIVE_ORDER);
    }

    private static boolean isImageFile(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png");
    }

    @Override
    public IntroPackManifest getManifest() { return manifest; }

    @Override
    public boolean hasIntro() { return !introFrameEntries.isEmpty(); }

    @Override
    public boolean hasLoop() { return !loopFrameEntries.isEmpty(); }

    @Override
    public boolean hasAudio() { return audioEntry != null; }

    @Override
    public boolean hasPanorama() {
        // A panorama counts as present only when all six faces were found.
        for (String face : panoramaFaces) if (face == null) return false;
        return true;
    }

    @Override
    public boolean hasPanoramaOverlay() { return panoramaOverlayEntry != null; }

    @Override public int getIntroFrameCount() { return introFrameEntries.size(); }
    @Override public int getLoopFrameCount() { return loopFrameEntries.size(); }

    @Override
    public synchronized InputStream openIntroFrame(int frameIndex) {
        // Frame 1 maps to the first sorted entry; 0, negative values or values above the count
        // give null.
        int idx = frameIndex - 1;
        if (idx < 0 || idx >= introFrameEntries.size()) return null;
        return openEntry(introFrameEntries.get(idx));
    }

    @Override
    public synchronized InputStream openLoopFrame(int frameIndex) {
        int idx = frameIndex - 1;
        if (idx < 0 || idx >= loopFrameEntries.size()) return null;
        return openEntry(loopFrameEntries.get(idx));
    }

    @Override public synchronized InputStream openAudio() { return audioEntry != null ? openEntry(audioEntry) : null; }
    @Override public synchronized InputStream openThumbnail() { return thumbnailEntry != null ? openEntry(thumbnailEntry) : null; }
    @Override public synchronized InputStream openPanoramaOverlay() { return panoramaOverlayEntry != null ? openEntry(panoramaOverlayEntry) : null; }
    @Override
    public synchronized InputStream openPanoramaFace(int index) {
        if (index < 0 || index >= 6 || panoramaFaces[index] == null) return null;
        return openEntry(panoramaFaces[index]);
    }

    /**
     * Returns null and logs on any failure, so callers cannot tell a missing entry from a read
     * error.
     */
    private InputStream openEntry(String entryName) {
        try {
            ensureZipOpen();
            ZipEntry entry = zipFile.getEntry(entryName);
            return entry != null ? zipFile.getInputStream(entry) : null;
        } catch (Exception e) {
            ReimaginedIntro.LOGGER.error("Failed to read entry " + entryName + " from " + zipFileOnDisk.getName(), e);
            return null;
        }
    }

    private void ensureZipOpen() throws IOException {
        if (zipFile == null) {
            // Reopens the archive from the stored file, which makes a closed pack readable again.
            zipFile = new ZipFile(zipFileOnDisk, StandardCharsets.UTF_8);
        }
    }

    @Override
    public synchronized void close() {
        if (zipFile != null) {
            try { zipFile.close(); } catch (IOException ignored) {}
            zipFile = null;
        }
    }
}
