/*
 * Looks through the game's resourcepacks folder for packs that still hold frames under the old
 * intro texture path and logs one warning that names them all. checkAndPrompt reads the config
 * first, so a silenced warning skips the scan entirely. findLegacyResourcePacks then tests each
 * entry: a folder by whether the frames directory exists inside it, and any other file by reading
 * its entries as a zip. The config must already be loaded and Services.PLATFORM must resolve a
 * game dir before this runs.
 */
package valnonia.reimaginedintro.client.migration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

import valnonia.reimaginedintro.ReimaginedIntro;
import valnonia.reimaginedintro.client.config.ModConfig;
import valnonia.reimaginedintro.platform.Services;

/**
 * Intros used to be replaced with a resource pack holding assets/reimagined-intro/textures/intro/.
 * The built-in pack no longer reads those frames, so such a pack is pointed out once at start.
 */
public final class LegacyMigrationHandler {
    private static final String LEGACY_FRAMES_DIR = "assets/reimagined-intro/textures/intro/";

    private LegacyMigrationHandler() {
    }

    /**
     * Returns true when a warning was logged; ignoreLegacyWarning silences it.
     */
    public static boolean checkAndPrompt() {
        if (ModConfig.get().ignoreLegacyWarning) return false;
        // The folder is taken relative to the loader's game dir, so the scan follows whatever
        // directory the game was started in.
        List<String> legacyPacks = findLegacyResourcePacks(Services.PLATFORM.getGameDir().resolve("resourcepacks"));
        if (legacyPacks.isEmpty()) return false;
        // The names fill the single placeholder as one list, so several packs share one log line.
        ReimaginedIntro.LOGGER.warn("[ReimaginedIntro] Resource pack(s) {} replace the intro the old way, which is no longer read. "
                + "Make an intro pack of them in the intros/ folder instead (set ignoreLegacyWarning in the config to hide this).",
                legacyPacks);
        return true;
    }

    private static List<String> findLegacyResourcePacks(Path resourcePacksDir) {
        List<String> found = new ArrayList<>();
        // listFiles gives null when the folder is missing or cannot be listed, and that case
        // yields an empty result rather than an exception.
        File[] files = resourcePacksDir.toFile().listFiles();
        if (files == null) return found;
        for (File file : files) {
            // A folder counts even when the legacy directory inside it is empty, because only its
            // existence is checked.
            if (file.isDirectory() ? Files.isDirectory(file.toPath().resolve(LEGACY_FRAMES_DIR)) : zipHoldsLegacyFrames(file)) {
                found.add(file.getName());
            }
        }
        return found;
    }

    private static boolean zipHoldsLegacyFrames(File file) {
        // Lowercasing with Locale.ROOT means "Pack.ZIP" also matches, whatever the user's locale.
        if (!file.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) return false;
        try (ZipFile zip = new ZipFile(file)) {
            // Backslashes become slashes so entries written with Windows separators still match.
            // Any entry under the directory matches, including the directory entry itself.
            return zip.stream().anyMatch(entry -> entry.getName().replace('\\', '/').startsWith(LEGACY_FRAMES_DIR));
        } catch (IOException e) {
            ReimaginedIntro.LOGGER.debug("Could not read resource pack {}", file.getName(), e);
            return false;
        }
    }
}
