/*
 * Checks how packs are discovered, identified, read and removed. Each test resets the game folder
 * and builds folder or zip packs with TestGame.folderPack, whose numeric arguments are fps, intro
 * frame count, loop frame count, width and height. It then calls IntroPackManager.reloadPacks and
 * reads back what the manager lists. Pack classes are also constructed directly to check file
 * layout rules. The built-in pack, the mixin configuration resource and the uninstall guard are
 * each checked on their own.
 */
package valnonia.reimaginedintro.client.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import valnonia.reimaginedintro.TestGame;

class IntroPackManagerTest {
    private static final Path INTROS = TestGame.DIR.resolve("intros");

    @BeforeEach
    void reset() throws Exception {
        TestGame.reset();
    }

    /**
     * Collectors.toMap throws on a repeated key, so two packs reporting the same id make this
     * helper fail.
     */
    private static Map<String, IntroPack> packsById() {
        return IntroPackManager.getAvailablePacks().stream().collect(Collectors.toMap(IntroPack::getId, Function.identity()));
    }

    @Test
    void discoversFolderAndZipPacksByManifestOrFileName() throws Exception {
        TestGame.folderPack(INTROS.resolve("folder"), "sunrise", "1.2.0", 24, 3, 2, 16, 9);
        TestGame.zip(TestGame.folderPack(TestGame.DIR.resolve("dropped/z"), "zipped", "2.0.0", 60, 2, 0, 16, 9),
                INTROS.resolve("zipped.zip"), "TopFolder");
        // A folder with an intro directory but no manifest is still a pack, named after the folder
        // and given the lower-cased folder name as its id.
        Files.createDirectories(INTROS.resolve("NoManifest/intro"));
        Files.createDirectories(TestGame.DIR.resolve("dropped/broken"));
        // An intro.json that is not valid JSON does not drop the pack: its id and name come from
        // the file name Broken.Pack.zip, lower-cased without the extension, and its author is
        // empty.
        Files.writeString(TestGame.DIR.resolve("dropped/broken/intro.json"), "{ not json");
        TestGame.zip(TestGame.DIR.resolve("dropped/broken"), INTROS.resolve("Broken.Pack.zip"), null);

        IntroPackManager.reloadPacks();
        Map<String, IntroPack> packs = packsById();

        // The built-in pack is listed next to the four discovered ones, and folder and zip ids
        // come from their manifests rather than their paths.
        assertEquals(Map.of("mojang_reimagined", "Reimagined Intro", "sunrise", "Pack sunrise", "zipped", "Pack zipped",
                "nomanifest", "NoManifest", "broken.pack", "broken.pack"),
                packs.values().stream().collect(Collectors.toMap(IntroPack::getId, IntroPack::getName)));
        IntroPack folder = packs.get("sunrise");
        assertEquals("Tester", folder.getManifest().getAuthor());
        assertEquals("1.2.0", folder.getManifest().getVersion());
        assertEquals(24, folder.getFps());
        assertEquals(3, folder.getIntroFrameCount());
        IntroPack zip = packs.get("zipped");
        assertEquals("2.0.0", zip.getManifest().getVersion());
        assertEquals(60, zip.getFps());
        assertEquals(2, zip.getIntroFrameCount());
        assertTrue(zip.hasAudio() && zip.hasPanorama() && zip.hasPanoramaOverlay());
        // A pack without a manifest plays at 30 fps.
        assertEquals(30, packs.get("nomanifest").getFps());
        assertEquals("", packs.get("broken.pack").getManifest().getAuthor());
    }

    @Test
    void activePackComesFromConfigAndUnknownIdFallsBackToBuiltIn() throws Exception {
        TestGame.folderPack(INTROS.resolve("folder"), "sunrise", "1.0.0", 30, 1, 0, 16, 9);
        TestGame.writeConfig("{\"selectedPack\": \"sunrise\"}");
        IntroPackManager.reloadPacks();
        assertEquals("sunrise", IntroPackManager.getActivePack().getId());

        // An id with no installed pack makes the built-in pack active and writes its id back to
        // the config file.
        TestGame.writeConfig("{\"selectedPack\": \"gone\"}");
        IntroPackManager.reloadPacks();

        assertEquals(DefaultIntroPack.DEFAULT_ID, IntroPackManager.getActivePack().getId());
        JsonObject saved = JsonParser.parseString(Files.readString(TestGame.DIR.resolve("config/reimagined-intro.json"))).getAsJsonObject();
        assertEquals(DefaultIntroPack.DEFAULT_ID, saved.get("selectedPack").getAsString());
    }

    @Test
    void packLayoutRules() throws Exception {
        // Folder: frames in name order, intro/audio.ogg before intro/sound.ogg before audio.ogg.
        Path folder = INTROS.resolve("layout");
        Files.createDirectories(folder.resolve("intro"));
        Files.write(folder.resolve("intro/b.png"), TestGame.image(2, 2, 0xFF0000FF, "png"));
        Files.write(folder.resolve("intro/A.png"), TestGame.image(2, 2, 0xFFFF0000, "png"));
        // Neither the text file nor the audio file counts as a frame, so only the two PNGs remain;
        // A.png sorts before b.png and is frame 1, the red one.
        Files.writeString(folder.resolve("intro/notes.txt"), "not a frame");
        Files.writeString(folder.resolve("intro/sound.ogg"), "sound");
        Files.writeString(folder.resolve("audio.ogg"), "root");
        DirectoryIntroPack dirPack = new DirectoryIntroPack(folder.toFile());
        assertEquals(2, dirPack.getIntroFrameCount());
        try (InputStream first = dirPack.openIntroFrame(1); InputStream audio = dirPack.openAudio()) {
            assertEquals(0xFFFF0000, valnonia.reimaginedintro.client.NativeImageDecoder.decode(first).getPixel(0, 0));
            assertEquals("sound", new String(audio.readAllBytes(), StandardCharsets.UTF_8));
        }
        // An index past the frame count gives null rather than throwing.
        assertNull(dirPack.openIntroFrame(3));
        assertFalse(dirPack.hasPanorama());

        // Zip: only entries under the manifest's folder count.
        Path source = TestGame.DIR.resolve("dropped/src");
        TestGame.folderPack(source, "inner", "1.0.0", 30, 2, 1, 4, 4);
        Path zipFile = TestGame.zip(source, INTROS.resolve("nested.zip"), "Inner");
        try (var out = new java.util.zip.ZipOutputStream(Files.newOutputStream(TestGame.DIR.resolve("dropped/mixed.zip")));
             var in = new java.util.zip.ZipFile(zipFile.toFile())) {
            for (var entry : java.util.Collections.list(in.entries())) {
                out.putNextEntry(new java.util.zip.ZipEntry(entry.getName()));
                in.getInputStream(entry).transferTo(out);
            }
            // A second top folder with an intro frame is appended to a copy of the zip; the counts
            // below match the Inner pack alone, so the stray frame is ignored.
            out.putNextEntry(new java.util.zip.ZipEntry("Other/intro/stray.png"));
            out.write(TestGame.image(2, 2, 0xFF000000, "png"));
        }
        try (ZipIntroPack zipPack = new ZipIntroPack(TestGame.DIR.resolve("dropped/mixed.zip").toFile())) {
            assertEquals("inner", zipPack.getId());
            assertEquals(2, zipPack.getIntroFrameCount());
            assertEquals(1, zipPack.getLoopFrameCount());
            // Panorama face index 5 resolves to a stream.
            assertNotNull(zipPack.openPanoramaFace(5));
        }
    }

    @Test
    void builtInPackServesItsFramesAudioOverlayAndThumbnail() throws Exception {
        // The built-in pack serves intro frames up to 161 and loop frame 238, and frame 162 is
        // null; each opened stream is closed to release its resource.
        DefaultIntroPack pack = new DefaultIntroPack();
        for (InputStream stream : new InputStream[] {pack.openIntroFrame(1), pack.openIntroFrame(161), pack.openLoopFrame(1),
                pack.openLoopFrame(238), pack.openAudio(), pack.openPanoramaOverlay(), pack.openThumbnail()}) {
            assertNotNull(stream);
            stream.close();
        }
        assertNull(pack.openIntroFrame(162));
    }

    @Test
    void mixinConfigNamesAllSevenMixins() throws Exception {
        JsonObject config;
        try (InputStream in = getClass().getResourceAsStream("/reimagined_intro.mixins.json")) {
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        // The listed client mixins must be exactly the seven expected names and each must load
        // from the declared package; Class.forName with false loads a class without running its
        // static initializers.
        String mixinPackage = config.get("package").getAsString();
        var names = config.getAsJsonArray("client").asList().stream().map(e -> e.getAsString()).sorted().toList();
        assertEquals(java.util.List.of("CubeMapTextureMixin", "LoadingOverlayMixin", "OptionsScreenMixin", "PanoramaMixin",
                "ScreenMixin", "SoundBufferLibraryMixin", "TitleScreenMixin"), names);
        for (String name : names) {
            assertNotNull(Class.forName(mixinPackage + "." + name, false, getClass().getClassLoader()));
        }
        // The mod descriptor must point at the same mixin config file.
        String modsToml = new String(getClass().getResourceAsStream("/META-INF/neoforge.mods.toml").readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(modsToml.contains("config = \"reimagined_intro.mixins.json\""));
    }

    @Test
    void uninstallRefusesPacksOutsideIntros() throws Exception {
        Path outside = TestGame.folderPack(TestGame.DIR.resolve("dropped/outside"), "outside", "1.0.0", 30, 1, 0, 4, 4);

        assertFalse(IntroPackManager.uninstallPack(new DirectoryIntroPack(outside.toFile())));
        // This path normalizes to the intros folder itself, which is refused as well, as is the
        // built-in pack.
        assertFalse(IntroPackManager.uninstallPack(new DirectoryIntroPack(INTROS.resolve("..").resolve("intros").toFile())));
        assertFalse(IntroPackManager.uninstallPack(IntroPackManager.getPack(DefaultIntroPack.DEFAULT_ID)));

        assertTrue(Files.isDirectory(outside));
        assertTrue(Files.isDirectory(INTROS));
    }
}
