/*
 * Runs the example start-up from end to end and checks what it prints, then checks the key
 * mappings against the English language file and the default keys. The first test serves an empty
 * registry from a local HTTP server and writes a config that points at it. It also creates one
 * folder pack and one zipped pack, then captures System.out while ExampleStart runs. The first six
 * lines are checked in order, the pack lines by content only, and the final line for the screen
 * that was opened.
 */
package valnonia.reimaginedintro.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.loading.ExampleStart;

import org.junit.jupiter.api.Test;

import valnonia.reimaginedintro.TestGame;
import valnonia.reimaginedintro.client.ModKeybinds;
import valnonia.reimaginedintro.client.pack.online.OnlinePackRepository;

class ModStartTest {

    @Test
    void exampleStartRegistersSoundKeysAndOpensOnlinePackScreen() throws Exception {
        TestGame.reset();
        // An empty JSON array is served as the registry, so the catalog fetch has no packs to
        // list.
        HttpServer server = TestGame.serve(Map.of("/registry.json", "[]".getBytes(StandardCharsets.UTF_8)));
        TestGame.writeConfig("{\"packRegistryUrl\": \"" + TestGame.url(server, "/registry.json") + "\"}");
        TestGame.folderPack(TestGame.DIR.resolve("intros/folder"), "folder_pack", "1.0.0", 30, 1, 0, 16, 9);
        TestGame.zip(TestGame.folderPack(TestGame.DIR.resolve("dropped/zipped"), "zip_pack", "1.0.0", 30, 1, 0, 16, 9),
                TestGame.DIR.resolve("intros/zipped.zip"), "Zipped");

        PrintStream realOut = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // autoFlush is true, so each println reaches the buffer at once.
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            ExampleStart.main(new String[0]);
            // ExampleStart can return while the catalog fetch is still running. Waiting here keeps
            // any later output inside the capture and keeps the server up until the fetch ends.
            TestGame.await(() -> !OnlinePackRepository.isFetchingCatalog());
        } finally {
            // Restored in finally, so a failed run doesn't leave System.out pointing at the buffer
            // for later tests.
            System.setOut(realOut);
            server.stop(0);
        }
        List<String> lines = captured.toString(StandardCharsets.UTF_8).lines().toList();

        // The first six lines come in a fixed start-up order: sounds, key category, the three
        // keys, then the built-in pack, which is marked active.
        assertEquals(List.of(
                "sounds registered: [reimagined-intro:intro]",
                "key category: reimagined-intro:general",
                "key mapping: key.reimagined-intro.replay_intro",
                "key mapping: key.reimagined-intro.open_options",
                "key mapping: key.reimagined-intro.open_packs",
                "intro pack: Reimagined Intro (mojang_reimagined) [active]"), lines.subList(0, 6));
        // The folder pack and the zip pack may print in either order, so only their presence is
        // checked. The supplier puts every line into the failure message.
        assertTrue(lines.contains("intro pack: Pack folder_pack (folder_pack)"), lines::toString);
        assertTrue(lines.contains("intro pack: Pack zip_pack (zip_pack)"), lines::toString);
        String screen = lines.get(lines.size() - 1);
        // The last line must be the pack selection screen with its bold (§l) Online label.
        assertTrue(screen.startsWith("screen shown: IntroPackSelectionScreen") && screen.contains("§lOnline"), screen);
    }

    @Test
    void keyNamesAndCategoryHaveEnglishNames() throws Exception {
        JsonObject lang;
        try (var in = getClass().getResourceAsStream("/assets/reimagined-intro/lang/en_us.json")) {
            lang = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (KeyMapping mapping : List.of(ModKeybinds.REPLAY_INTRO, ModKeybinds.OPEN_OPTIONS, ModKeybinds.OPEN_PACKS)) {
            // Each key's name must have an English translation.
            assertTrue(lang.has(mapping.getName()), mapping.getName());
        }
        Identifier category = ModKeybinds.CATEGORY.id();
        // The category key is built as key.category.<namespace>.<path>, for example
        // key.category.reimagined-intro.general.
        assertTrue(lang.has("key.category." + category.getNamespace() + "." + category.getPath()));
        // The game reports GLFW key codes: F6, F7 and F8 are 295, 296 and 297.
        assertTrue(ModKeybinds.REPLAY_INTRO.matches(new KeyEvent(295, 0, 0)));
        assertTrue(ModKeybinds.OPEN_OPTIONS.matches(new KeyEvent(296, 0, 0)));
        assertTrue(ModKeybinds.OPEN_PACKS.matches(new KeyEvent(297, 0, 0)));
    }
}
