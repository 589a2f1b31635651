/*
 * Loads an intro pack from a folder on disk: the constructor scans the folder once, fixing the
 * manifest, the sorted frame lists and the optional audio, thumbnail and panorama paths, and later
 * calls only read that snapshot. Files added or removed afterwards are not seen until a new
 * instance is built. The has methods answer from what the scan found, and each open method opens a
 * fresh stream through openSafe, returning null when the item is absent or cannot be opened; the
 * caller owns and must close any stream it gets.
 */
package valnonia.reimaginedintro.client.pack;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import valnonia.reimaginedintro.ReimaginedIntro;

public class DirectoryIntroPack implements IntroPack {

    private final Path rootDir;
    private IntroPackManifest manifest;

    private final List<Path> introFramePaths = new ArrayList<>();
    private final List<Path> loopFramePaths = new ArrayList<>();
    private Path audioPath;
    private Path thumbnailPath;
    private Path panoramaOverlayPath;
    /**
     * Slots 0 to 5 hold panorama_0.png to panorama_5.png; a slot stays null when its file is
     * missing.
     */
    private final Path[] panoramaFaces = new Path[6];

    /**
     * Total bytes of every regular file under the root, computed once during construction.
     */
    private long fileSizeBytes;

    public DirectoryIntroPack(File dir) throws IOException {
        this.rootDir = dir.toPath();
        initialize();
    }

    public Path getRootDir() { return rootDir; }
    @Override
    public long getFileSizeBytes() { return fileSizeBytes; }

    private void initialize() throws IOException {
        // Compute total size
        this.fileSizeBytes = computeDirectorySize(rootDir);

        // Read manifest
        Path manifestPath = rootDir.resolve("intro_pack.json");
        // intro_pack.json wins when both manifest names exist; intro.json is read only as a
        // fallback.
        if (!Files.exists(manifestPath)) {
            manifestPath = rootDir.resolve("intro.json");
        }
        if (Files.exists(manifestPath)) {
            try (BufferedReader reader = Files.newBufferedReader(manifestPath)) {
                manifest = IntroPackManifest.parse(reader);
            } catch (Exception e) {
                // A parse failure is logged and swallowed, leaving manifest null so the default
                // below is built instead of failing the whole pack.
                ReimaginedIntro.LOGGER.error("Failed to parse manifest in " + rootDir.getFileName(), e);
            }
        }
        if (manifest == null) {
            manifest = new IntroPackManifest();
            // The fallback manifest takes its id and name from the folder name, e.g. a folder
            // My_Pack gives id my_pack and name My_Pack.
            String name = rootDir.getFileName().toString();
            manifest.setId(name.toLowerCase());
            manifest.setName(name);
        }

        // Scan standard locations

        // 1. intro/ directory
        Path introDir = rootDir.resolve("intro");
        if (Files.isDirectory(introDir)) {
            // Files.list is not recursive, so images inside subfolders of intro/ are not picked
            // up.
            try (Stream<Path> stream = Files.list(introDir)) {
                stream.filter(this::isImageFile).forEach(introFramePaths::add);
            }
            // Frames are ordered by file name compared as text, ignoring case, so numbered frames
            // play in order only when the numbers have equal width, e.g. frame_0002 before
            // frame_0010.
            introFramePaths.sort(Comparator.comparing(p -> p.getFileName().toString(), String.CASE_INSENSITIVE_ORDER));

            Path sound = introDir.resolve("audio.ogg");
            if (Files.exists(sound)) { audioPath = sound; } else {
                sound = introDir.resolve("sound.ogg");
                if (Files.exists(sound)) { audioPath = sound; }
            }
        }
        // Also reached when there is no intro/ folder, so a pack with only a root audio.ogg still
        // reports audio.
        if (audioPath == null) {
            // Check root audio.ogg as fallback
            Path rootAudio = rootDir.resolve("audio.ogg");
            if (Files.exists(rootAudio)) { audioPath = rootAudio; }
        }

        // 2. loop/ directory
        Path loopDir = rootDir.resolve("loop");
        if (Files.isDirectory(loopDir)) {
            try (Stream<Path> stream = Files.list(loopDir)) {
                stream.filter(this::isImageFile).forEach(loopFramePaths::add);
            }
            loopFramePaths.sort(Comparator.comparing(p -> p.getFileName().toString(), String.CASE_INSENSITIVE_ORDER));
        }

        // 3. thumbnail
        Path thumb = rootDir.resolve("thumbnail.png");
        // Lookup order is thumbnail.png, thumbnail.jpg, then pack.png; the first that exists is
        // kept.
        if (Files.exists(thumb)) { thumbnailPath = thumb; } else {
            thumb = rootDir.resolve("thumbnail.jpg");
            if (Files.exists(thumb)) { thumbnailPath = thumb; } else {
                thumb = rootDir.resolve("pack.png");
                if (Files.exists(thumb)) { thumbnailPath = thumb; }
            }
        }

        // 4. panorama/ directory
        Path panoDir = rootDir.resolve("panorama");
        if (Files.isDirectory(panoDir)) {
            Path overlay = panoDir.resolve("panorama_overlay.png");
            if (Files.exists(overlay)) { panoramaOverlayPath = overlay; }
            for (int i = 0; i < 6; i++) {
                Path p = panoDir.resolve("panorama_" + i + ".png");
                if (Files.exists(p)) { panoramaFaces[i] = p; }
            }
        }
    }

    private boolean isImageFile(Path p) {
        // Lowercasing with Locale.ROOT makes the extension check case-insensitive, so FRAME.JPG is
        // accepted too.
        String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
    }

    @Override
    public IntroPackManifest getManifest() { return manifest; }

    @Override
    public boolean hasIntro() { return !introFramePaths.isEmpty(); }

    @Override
    public boolean hasLoop() { return !loopFramePaths.isEmpty(); }

    @Override
    public boolean hasAudio() { return audioPath != null; }

    @Override
    public boolean hasPanorama() {
        // All six faces are required; one empty slot makes this false even when the others exist.
        for (Path p : panoramaFaces) {
            if (p == null) return false;
        }
        return true;
    }

    @Override
    public boolean hasPanoramaOverlay() { return panoramaOverlayPath != null; }

    @Override
    public int getIntroFrameCount() { return introFramePaths.size(); }

    @Override
    public int getLoopFrameCount() { return loopFramePaths.size(); }

    @Override
    public InputStream openIntroFrame(int frameIndex) {
        // Frame indexes are 1-based: frameIndex 1 maps to list entry 0, and 0 or anything above
        // the frame count gives null.
        int idx = frameIndex - 1;
        if (idx >= 0 && idx < introFramePaths.size()) {
            return openSafe(introFramePaths.get(idx));
        }
        return null;
    }

    @Override
    public InputStream openLoopFrame(int frameIndex) {
        int idx = frameIndex - 1;
        if (idx >= 0 && idx < loopFramePaths.size()) {
            return openSafe(loopFramePaths.get(idx));
        }
        return null;
    }

    @Override
    public InputStream openAudio() {
        return audioPath != null ? openSafe(audioPath) : null;
    }

    @Override
    public InputStream openThumbnail() {
        return thumbnailPath != null ? openSafe(thumbnailPath) : null;
    }

    @Override
    public InputStream openPanoramaOverlay() {
        return panoramaOverlayPath != null ? openSafe(panoramaOverlayPath) : null;
    }

    @Override
    public InputStream openPanoramaFace(int index) {
        if (index >= 0 && index < 6 && panoramaFaces[index] != null) {
            return openSafe(panoramaFaces[index]);
        }
        return null;
    }

    /**
     * Open failures are logged and turned into null, so callers treat an unreadable file the same
     * as a missing one.
     */
    private InputStream openSafe(Path p) {
        try {
            return Files.newInputStream(p);
        } catch (IOException e) {
            ReimaginedIntro.LOGGER.error("Failed to open file: " + p, e);
            return null;
        }
    }

    private static long computeDirectorySize(Path root) {
        if (root == null || !Files.isDirectory(root)) return 0;
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(Files::isRegularFile)
                    .mapToLong(p -> {
                        // A file that cannot be sized counts as 0 instead of aborting the total; a
                        // failed walk likewise yields 0.
                        try { return Files.size(p); } catch (IOException e) { return 0L; }
                    }).sum();
        } catch (IOException e) {
            return 0;
        }
    }
}
