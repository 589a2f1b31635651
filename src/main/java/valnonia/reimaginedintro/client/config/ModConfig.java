/*
 * Holds the player's intro settings as one lazily created instance, persisted as pretty-printed
 * JSON in the platform config directory. get() loads on first use. load() replaces INSTANCE from
 * the file and falls back to defaults when no instance results. save() writes the current instance
 * back and creates the directory if needed. Video resolution and frame rate are stored as string
 * ids and converted through their enum types. The registry URL getter turns blank or legacy values
 * into the default.
 */
package valnonia.reimaginedintro.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import valnonia.reimaginedintro.ReimaginedIntro;
import valnonia.reimaginedintro.platform.Services;

public class ModConfig {
    // Stored configs that still hold one of the legacy URLs are migrated to the default below.
    public static final String DEFAULT_REGISTRY_URL = "https://raw.githubusercontent.com/example-dev/reimagined-intro/master/packs/registry.json";
    private static final String LEGACY_MAIN_REGISTRY_URL    = "https://raw.githubusercontent.com/example-dev/reimagined-intro/main/packs/registry.json";
    private static final String LEGACY_V4_DEV_REGISTRY_URL  = "https://raw.githubusercontent.com/example-dev/reimagined-intro/v4-dev/packs/registry.json";

    /**
     * These initializers are the defaults: Gson builds the object through the implicit no-arg
     * constructor, so any field missing from the JSON keeps its value here.
     */
    public boolean enableIntro = true;
    public float introVolume = 1.0f;
    public boolean enableTitleScreenLoop = true;
    public boolean showSkipPrompt = true;
    public boolean showOptionsButton = true;
    public boolean ignoreLegacyWarning = false;
    public String selectedPack = "mojang_reimagined";
    public String packRegistryUrl = DEFAULT_REGISTRY_URL;
    public String videoResolution = VideoResolution.ORIGINAL.getId();
    public String videoFps = VideoFps.ORIGINAL.getId();

    public VideoResolution getVideoResolution() {
        return VideoResolution.fromId(videoResolution);
    }

    public void setVideoResolution(VideoResolution v) {
        // A null argument stores ORIGINAL's id, so this setter never writes a null id.
        videoResolution = (v != null ? v : VideoResolution.ORIGINAL).getId();
    }

    public VideoFps getVideoFps() {
        return VideoFps.fromId(videoFps);
    }

    public void setVideoFps(VideoFps f) {
        videoFps = (f != null ? f : VideoFps.ORIGINAL).getId();
    }

    public String getEffectiveRegistryUrl() {
        // A blank value, such as "   ", trims to empty and yields the default URL.
        if (packRegistryUrl == null || packRegistryUrl.trim().isEmpty()) {
            return DEFAULT_REGISTRY_URL;
        }
        String trimmed = packRegistryUrl.trim();
        // The comparison uses the trimmed value, so a legacy URL with surrounding spaces is
        // migrated too.
        if (LEGACY_MAIN_REGISTRY_URL.equals(trimmed) || LEGACY_V4_DEV_REGISTRY_URL.equals(trimmed)) {
            // Rewrite the stored legacy URL so subsequent reads use the default.
            packRegistryUrl = DEFAULT_REGISTRY_URL;
            return DEFAULT_REGISTRY_URL;
        }
        // Other URLs are returned trimmed, but the stored field keeps its original whitespace.
        return trimmed;
    }

    private static ModConfig INSTANCE;
    /**
     * Resolved during class initialization, so the platform service must be ready before ModConfig
     * is first used.
     */
    private static final Path CONFIG_FILE = Services.PLATFORM.getConfigDir().resolve("reimagined-intro.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static ModConfig get() {
        if (INSTANCE == null) {
            load();
        }
        return INSTANCE;
    }

    public static void load() {
        if (Files.exists(CONFIG_FILE)) {
            try (Reader reader = Files.newBufferedReader(CONFIG_FILE)) {
                // Gson returns null for an empty file, and the check below then supplies defaults.
                INSTANCE = GSON.fromJson(reader, ModConfig.class);
            } catch (Exception e) {
                // If a reload fails, INSTANCE keeps its previous value; defaults replace it only
                // when nothing was loaded before.
                ReimaginedIntro.LOGGER.error("Failed to load config file, falling back to defaults", e);
            }
        }
        if (INSTANCE == null) {
            INSTANCE = new ModConfig();
        }
    }

    public static void save() {
        try {
            Files.createDirectories(CONFIG_FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_FILE)) {
                // Calling get() here loads the file first if nothing is in memory, so an early
                // save writes back the stored values, or the defaults.
                GSON.toJson(get(), writer);
            }
        } catch (Exception e) {
            // Failures are only logged, so a caller cannot tell whether the settings were written.
            ReimaginedIntro.LOGGER.error("Failed to save config file", e);
        }
    }
}
