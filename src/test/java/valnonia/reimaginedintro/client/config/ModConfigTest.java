/*
 * Exercises the persisted client config and the legacy resource-pack check against a config file
 * under the test game directory. The ordered first test deletes the config folder, so the first
 * ModConfig.get() in the JVM finds no file and has to produce defaults. It then checks a save and
 * load round trip, and that an empty file loads as defaults. The other tests replace the file
 * through TestGame.writeConfig and read the result back through ModConfig.get() or
 * LegacyMigrationHandler.
 */
package valnonia.reimaginedintro.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import valnonia.reimaginedintro.TestGame;
import valnonia.reimaginedintro.client.migration.LegacyMigrationHandler;

// The missing-file case needs the first load of this JVM, since a failed load keeps the config it had.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModConfigTest {
    private static final Path CONFIG = TestGame.DIR.resolve("config/reimagined-intro.json");

    @Test
    @Order(1)
    void missingOrEmptyFileGivesDefaultsAndSavedValuesReadBack() throws Exception {
        TestGame.delete(CONFIG.getParent());
        assertEquals(ModConfig.DEFAULT_REGISTRY_URL, ModConfig.get().packRegistryUrl);
        assertEquals("mojang_reimagined", ModConfig.get().selectedPack);

        ModConfig.get().introVolume = 0.3f;
        ModConfig.get().setVideoFps(VideoFps.FPS_15);
        ModConfig.save();
        // Changing the in-memory value after saving means the next assertion only passes if load()
        // replaces it with the saved 0.3.
        ModConfig.get().introVolume = 1.0f;
        ModConfig.load();
        assertEquals(0.3f, ModConfig.get().introVolume);
        assertEquals(VideoFps.FPS_15, ModConfig.get().getVideoFps());

        // An empty file resets the config to defaults rather than keeping the 0.3 just loaded, so
        // an empty file is not handled as a failed load.
        Files.writeString(CONFIG, "");
        ModConfig.load();
        assertEquals(1.0f, ModConfig.get().introVolume);
        assertTrue(ModConfig.get().enableIntro);
    }

    @Test
    void legacyRegistryUrlReadsAsTheDefault() throws Exception {
        // A registry URL from the older location is rewritten to the default by
        // getEffectiveRegistryUrl, while any other URL, such as a local server, passes through
        // unchanged.
        TestGame.writeConfig("{\"packRegistryUrl\": \"https://raw.githubusercontent.com/example-dev/reimagined-intro/v4-dev/packs/registry.json\"}");
        assertEquals(ModConfig.DEFAULT_REGISTRY_URL, ModConfig.get().getEffectiveRegistryUrl());

        TestGame.writeConfig("{\"packRegistryUrl\": \"http://localhost:8000/registry.json\"}");
        assertEquals("http://localhost:8000/registry.json", ModConfig.get().getEffectiveRegistryUrl());
    }

    @Test
    void legacyResourcePackIsWarnedOfUnlessSilenced() throws Exception {
        TestGame.reset();
        Path packs = TestGame.DIR.resolve("resourcepacks");
        Files.createDirectories(packs.resolve("Unrelated/assets/minecraft"));
        assertFalse(LegacyMigrationHandler.checkAndPrompt());

        Path legacy = packs.resolve("OldIntro");
        Files.createDirectories(legacy.resolve("assets/reimagined-intro/textures/intro"));
        Files.write(legacy.resolve("assets/reimagined-intro/textures/intro/frame_0001.png"), TestGame.image(2, 2, 0xFF000000, "png"));
        TestGame.zip(legacy, packs.resolve("OldZip.zip"), null);
        // Removing the folder leaves only OldZip.zip, so a positive result has to come from
        // looking inside the zip.
        TestGame.delete(legacy);

        PrintStream realErr = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The warning goes to standard error; it is captured here and restored in the finally
        // block even if the assertion throws.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            assertTrue(LegacyMigrationHandler.checkAndPrompt());
        } finally {
            System.setErr(realErr);
        }
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("OldZip.zip"), log::toString);

        // The zip is still present, so only this flag stops the warning.
        TestGame.writeConfig("{\"ignoreLegacyWarning\": true}");
        assertFalse(LegacyMigrationHandler.checkAndPrompt());
    }
}
