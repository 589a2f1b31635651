/*
 * Tests the online pack code in three areas: URL checks and file-name clean-up, downloads from a
 * local HTTP server that answers with chains of 302 redirects, and parsing of the JSON pack
 * registry with its version comparison. The download test calls TestGame.reset() first, so at the
 * end it can expect the intros folder to hold only the one download that succeeded. Each download
 * runs async, and its future is awaited with get() before the result or the progress record is
 * checked.
 */
package valnonia.reimaginedintro.client.pack.online;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import valnonia.reimaginedintro.TestGame;
import valnonia.reimaginedintro.client.pack.IntroPackManager;

class OnlinePackRepositoryTest {

    @Test
    void urlChecksAndNormalisation() {
        // A string of only spaces counts as empty. A file: scheme and an http URL with no host
        // each fail with their own message. A space in the host fails at parsing, and only the
        // start of that message is fixed.
        assertEquals("Empty URL", assertThrows(IOException.class, () -> OnlinePackRepository.validateHttpUri("  ")).getMessage());
        assertEquals("Only HTTP/HTTPS URLs are supported",
                assertThrows(IOException.class, () -> OnlinePackRepository.validateHttpUri("file:///etc/passwd")).getMessage());
        assertEquals("Invalid URL host", assertThrows(IOException.class, () -> OnlinePackRepository.validateHttpUri("http:///x.zip")).getMessage());
        assertTrue(assertThrows(IOException.class, () -> OnlinePackRepository.validateHttpUri("http://a b/")).getMessage().startsWith("Malformed URL"));
        // Surrounding spaces are trimmed, and a GitHub blob page link becomes the
        // raw.githubusercontent.com link with the blob segment dropped.
        assertEquals("https://raw.githubusercontent.com/someone/packs/main/dawn.zip",
                OnlinePackRepository.normalizeUserUrl(" https://github.com/someone/packs/blob/main/dawn.zip "));
        // Each %20 and each parenthesis becomes one underscore, so "my pack (v2)" turns into
        // my_pack__v2_, with .zip kept.
        assertEquals("my_pack__v2_.zip", OnlinePackRepository.inferZipFileName("http://localhost/files/my%20pack%20(v2).zip"));
        // A relative path comes back as one flat name with no slash, "__etc_passwd" plus .zip, so
        // it names a file directly in the target folder.
        assertEquals("__etc_passwd.zip", OnlinePackRepository.sanitizeZipFileName("../etc/passwd"));
    }

    @Test
    void redirectsAreFollowedOnlyToHttpAndAtMostFiveTimes() throws Exception {
        TestGame.reset();
        // Builds a small pack and zips it; these bytes are the only body the server sends, at
        // /files/moved.zip.
        byte[] zip = Files.readAllBytes(TestGame.zip(
                TestGame.folderPack(TestGame.DIR.resolve("dropped/moved"), "moved", "1.0.0", 10, 1, 0, 4, 4),
                TestGame.DIR.resolve("dropped/moved.zip"), null));
        // Port 0 lets the system pick a free port, which TestGame.url reads back from the server.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/files/moved.zip")) {
                exchange.sendResponseHeaders(200, zip.length);
                exchange.getResponseBody().write(zip);
            } else {
                // The digits in the path give the hop count, for example /hop4 gives 4. /hopN
                // redirects to /hop(N-1), and /hop0 redirects to the relative "files/moved.zip",
                // which resolves against /hop0 to /files/moved.zip. Any /ftp path redirects to an
                // ftp URL.
                int hops = Integer.parseInt(path.replaceAll("\\D", ""));
                String target = path.startsWith("/ftp") ? "ftp://localhost/moved.zip" : hops == 0 ? "files/moved.zip" : "/hop" + (hops - 1);
                exchange.getResponseHeaders().add("Location", target);
                // A length of -1 sends the 302 with no body.
                exchange.sendResponseHeaders(302, -1);
            }
            exchange.close();
        });
        server.start();
        try {
            // /hop4 takes five redirects (hop4, hop3, hop2, hop1, hop0, then the file), which is
            // still allowed. The saved file is named after the requested URL, hop4.zip, not after
            // the final target.
            assertTrue(OnlinePackRepository.downloadFromDirectUrlAsync(TestGame.url(server, "/hop4"), null).get());
            assertTrue(Files.isRegularFile(IntroPackManager.getIntrosDir().resolve("hop4.zip")));

            String tooMany = TestGame.url(server, "/hop5");
            // /hop5 needs six redirects, one more than allowed.
            assertFalse(OnlinePackRepository.downloadFromDirectUrlAsync(tooMany, null).get());
            // Progress is keyed by "url_" plus the hex hashCode of the requested URL string, so
            // the key is rebuilt here from the same string.
            assertEquals("Too many redirects", OnlinePackRepository.getDownloadProgress("url_" + Integer.toHexString(tooMany.hashCode())).errorMessage);

            String ftp = TestGame.url(server, "/ftp0");
            // The redirect target is checked like a direct URL, so an ftp Location fails with the
            // same scheme message.
            assertFalse(OnlinePackRepository.downloadFromDirectUrlAsync(ftp, null).get());
            assertEquals("Only HTTP/HTTPS URLs are supported", OnlinePackRepository.getDownloadProgress("url_" + Integer.toHexString(ftp.hashCode())).errorMessage);
        } finally {
            server.stop(0);
        }
        // Only hop4.zip is present: the two failed downloads leave no file in the intros folder.
        try (var files = Files.list(IntroPackManager.getIntrosDir())) {
            assertEquals(List.of(Path.of("hop4.zip")), files.map(Path::getFileName).toList());
        }
    }

    @Test
    void registryParsingAndVersionRules() {
        // One entry has every field and one has only an id, so defaults can be checked on the
        // second.
        List<RemoteIntroPack> packs = RemoteIntroPack.parseRegistry(new StringReader(
                "[{\"id\": \"a\", \"name\": \"A\", \"version\": \"1.10.0\", \"fileSizeBytes\": 1536, \"hasLoop\": true}, {\"id\": \"b\"}]"));
        assertEquals(2, packs.size());
        // The id-only entry gets 30 fps and an empty author rather than null.
        assertEquals(30, packs.get(1).getFps());
        assertEquals("", packs.get(1).getAuthor());
        assertTrue(packs.get(0).hasLoop());
        // 1536 bytes is 1.5 × 1024, shown as "1.5 KB".
        assertEquals("1.5 KB", RemoteIntroPack.formatFileSize(packs.get(0).getFileSizeBytes()));
        // Empty input gives an empty list, not an exception.
        assertEquals(List.of(), RemoteIntroPack.parseRegistry(new StringReader("")));

        // Parts compare as numbers, so 10 beats 9. 1.0.1 is newer than 1.0, but 1.0.0 is not newer
        // than 1.0. A null installed version is older than any remote version, and a null remote
        // version is never newer.
        assertTrue(RemoteIntroPack.isNewerVersion("1.9.0", "1.10.0"));
        assertTrue(RemoteIntroPack.isNewerVersion("1.0", "1.0.1"));
        assertTrue(RemoteIntroPack.isNewerVersion(null, "0.1"));
        assertFalse(RemoteIntroPack.isNewerVersion("1.10.0", "1.9.0"));
        assertFalse(RemoteIntroPack.isNewerVersion("1.0.0", "1.0"));
        assertFalse(RemoteIntroPack.isNewerVersion("2.0.0", null));
    }
}
