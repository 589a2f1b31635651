/*
 * Exercises the online tab, installs from a URL and downloads of remote packs against a local
 * HttpServer that answers each request path with the bytes stored in served. Setup installs
 * sunrise 1.9.0 locally and publishes a registry of three entries: dusk with its hash in upper
 * case, sunrise 1.10.0, and broken, whose hash is dusk's. It points the config at that registry
 * and waits until the marketplace screen has fetched the catalog once, so every test starts from a
 * loaded list.
 */
package valnonia.reimaginedintro.client.pack.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import valnonia.reimaginedintro.TestGame;
import valnonia.reimaginedintro.client.config.VideoResolution;
import valnonia.reimaginedintro.client.pack.FrameCacheManager;
import valnonia.reimaginedintro.client.pack.IntroPackManager;
import valnonia.reimaginedintro.client.pack.online.OnlinePackRepository;
import valnonia.reimaginedintro.client.pack.online.RemoteIntroPack;

/** A registry and pack zips served from localhost. */
class OnlineTabTest {
    private static final Path INTROS = TestGame.DIR.resolve("intros");
    /**
     * Maps each request path to its response body; tests add entries while the server runs.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private HttpServer server;
    private IntroPackSelectionScreen screen;

    /**
     * The folder is named after id and version, so two versions of one pack get separate source
     * folders and zips.
     */
    private byte[] packZip(String id, String version) throws Exception {
        Path folder = TestGame.folderPack(TestGame.DIR.resolve("dropped/" + id + version), id, version, 10, 1, 0, 16, 9);
        return Files.readAllBytes(TestGame.zip(folder, TestGame.DIR.resolve("dropped/" + id + version + ".zip"), null));
    }

    /**
     * Registers the zip under /<id>.zip and returns the registry JSON object for it, with URLs
     * pointing at the local server.
     */
    private String entry(String id, String version, byte[] zip, String sha256) {
        served.put("/" + id + ".zip", zip);
        return "{\"id\": \"" + id + "\", \"name\": \"Remote " + id + "\", \"author\": \"Server\", \"version\": \"" + version
                + "\", \"downloadUrl\": \"" + TestGame.url(server, "/" + id + ".zip") + "\", \"sha256\": \"" + sha256
                + "\", \"thumbnailUrl\": \"" + TestGame.url(server, "/thumb.png") + "\", \"hasIntro\": true}";
    }

    /**
     * Lower-case hex of the SHA-256 digest.
     */
    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    @BeforeEach
    void serveRegistry() throws Exception {
        TestGame.reset();
        server = TestGame.serve(served);
        Files.write(INTROS.resolve("sunrise.zip"), packZip("sunrise", "1.9.0"));
        byte[] dusk = packZip("dusk", "1.0.0");
        byte[] sunrise = packZip("sunrise", "1.10.0");
        byte[] broken = packZip("broken", "1.0.0");
        served.put("/thumb.png", TestGame.image(32, 18, 0xFF336699, "png"));
        // The upper-case hash for dusk still has to verify, and broken is given dusk's hash, which
        // does not match its own bytes.
        served.put("/registry.json", ("[" + entry("dusk", "1.0.0", dusk, sha256(dusk).toUpperCase()) + ", "
                + entry("sunrise", "1.10.0", sunrise, sha256(sunrise)) + ", "
                + entry("broken", "1.0.0", broken, sha256(dusk)) + "]").getBytes(StandardCharsets.UTF_8));
        TestGame.writeConfig("{\"packRegistryUrl\": \"" + TestGame.url(server, "/registry.json") + "\"}");
        IntroPackManager.reloadPacks();
        screen = IntroPackSelectionScreen.marketplace(null);
        Minecraft.getInstance().gui.setScreen(screen);
        TestGame.await(() -> OnlinePackRepository.hasLoadedCatalogOnce() && !OnlinePackRepository.isFetchingCatalog());
    }

    @AfterEach
    void stopServer() {
        // Stopping with zero delay closes the server at once so the next test can start its own.
        server.stop(0);
    }

    private static void search(String query) {
        ((EditBox) TestGame.widget("Search")).setValue(query);
        TestGame.render();
    }

    @Test
    void catalogCardsDownloadUpdateAndRetry() throws Exception {
        assertEquals(3, OnlinePackRepository.getCachedCatalog().size());
        TestGame.render();
        // Two cards offer a download and sunrise offers an update, since 1.10.0 is newer than the
        // installed 1.9.0 even though it sorts lower as text.
        assertEquals(2, TestGame.widgetCount("Download"));
        assertEquals(1, TestGame.widgetCount("§eUpdate"));
        RemoteIntroPack dusk = OnlinePackRepository.getCachedCatalog().get(0);
        TestGame.await(() -> screen.getRemoteThumbnailId(dusk) != null);

        search("dusk");
        TestGame.click("Download");
        // Downloads finish in the background, so the test polls until the pack is registered.
        TestGame.await(() -> IntroPackManager.getPack("dusk") != null);
        assertTrue(Files.isRegularFile(INTROS.resolve("dusk.zip")));
        TestGame.await(() -> {
            TestGame.render();
            return TestGame.widgetShown("Select");
        });

        search("sunrise");
        TestGame.click("§eUpdate");
        TestGame.await(() -> "1.10.0".equals(IntroPackManager.getPack("sunrise").getManifest().getVersion()));
        TestGame.render();
        // Once updated, the installed version equals the remote one and the update button
        // disappears.
        assertFalse(TestGame.widgetShown("§eUpdate"));

        search("broken");
        TestGame.click("Download");
        TestGame.await(() -> {
            TestGame.render();
            return TestGame.widgetShown("§cRetry Download");
        });
        // The hash mismatch leaves the broken pack uninstalled and shows a retry button; intros
        // then holds only two entries, so neither the failed download nor the update left an extra
        // file.
        assertNull(IntroPackManager.getPack("broken"));
        try (var files = Files.list(INTROS)) {
            assertEquals(2, files.count());
        }
    }

    @Test
    void installFromUrl() throws Exception {
        TestGame.click("+ URL");
        assertInstanceOf(InstallFromUrlScreen.class, TestGame.screen());
        // The install button stays inactive while the URL field is empty.
        assertFalse(TestGame.widget("Download & Install").active);

        ((EditBox) TestGame.widget("Pack ZIP URL")).setValue("ftp://localhost/pack.zip");
        TestGame.click("Download & Install");
        // A non-HTTP scheme is rejected with a message and the dialog stays open.
        assertTrue(TestGame.render().contains("§cOnly HTTP/HTTPS URLs are supported"));
        assertInstanceOf(InstallFromUrlScreen.class, TestGame.screen());

        served.put("/direct/Night%20Sky.zip", packZip("night", "1.0.0"));
        ((EditBox) TestGame.widget("Pack ZIP URL")).setValue("  " + TestGame.url(server, "/direct/Night%20Sky.zip"));
        TestGame.click("Download & Install");

        assertSame(screen, TestGame.screen());
        TestGame.await(() -> IntroPackManager.getPack("night") != null);
        assertTrue(Files.isRegularFile(INTROS.resolve("Night_Sky.zip")));
        assertTrue(TestGame.render().contains("§aURL pack installed! Switch to 'Installed' to activate."));

        // Building a 480p cache first and then reinstalling sunrise from a direct URL shows that
        // installing over an existing pack deletes that pack's frame cache.
        FrameCacheManager.prepareCacheAsync(IntroPackManager.getPack("sunrise"), VideoResolution.P480, null).get();
        served.put("/direct/sunrise.zip", packZip("sunrise", "1.9.0"));
        assertTrue(OnlinePackRepository.downloadFromDirectUrlAsync(TestGame.url(server, "/direct/sunrise.zip"), null).get());
        assertFalse(Files.exists(FrameCacheManager.getPackCacheDir("sunrise")));
    }
}
