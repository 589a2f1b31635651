/*
 * Shared fixture for client tests. It resets the game directory, writes configs, builds intro
 * packs as PNG folders or zips, serves bytes over a local HTTP server, and drives the current
 * screen by rendering it and finding or clicking widgets by their label. Tests call reset first so
 * that packs, cache and config from earlier tests are gone. Packs written afterwards need
 * IntroPackManager.reloadPacks before they can be found, because reset scans while the intros
 * folder is still empty.
 */
package valnonia.reimaginedintro;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

import valnonia.reimaginedintro.client.config.ModConfig;
import valnonia.reimaginedintro.client.pack.FrameCacheManager;
import valnonia.reimaginedintro.client.pack.IntroPackManager;

/**
 * The game dir the tests run in (surefire's working directory), packs made on the fly, a local
 * web server, and the host's part of rendering and clicking a screen.
 */
public final class TestGame {
    /**
     * Resolving the empty path gives the JVM working directory, so every folder below is created
     * wherever the tests run.
     */
    public static final Path DIR = Path.of("").toAbsolutePath();

    private TestGame() {
    }

    /** Clears the game dir, writes an empty config and rescans the packs. */
    public static void reset() throws IOException {
        // Only these five folders are wiped; anything else in the working directory is left alone.
        for (String sub : new String[] {"intros", "config", "cache", "resourcepacks", "dropped"}) {
            delete(DIR.resolve(sub));
        }
        FrameCacheManager.clearAllCache();
        // An empty object leaves every setting at its default, and the rescan then finds no packs.
        writeConfig("{}");
        IntroPackManager.reloadPacks();
    }

    public static void writeConfig(String json) throws IOException {
        Files.createDirectories(DIR.resolve("config"));
        Files.writeString(DIR.resolve("config/reimagined-intro.json"), json);
        // The config is reloaded right after the write, so a test's settings take effect without
        // any further call.
        ModConfig.load();
    }

    /** Frame i of a pack is filled with this colour (opaque ARGB). */
    public static int color(boolean loop, int i) {
        // Red marks intro frames and blue marks loop frames, and the green byte is i*40. For
        // example, color(false, 1) is 0xFFF02800 and color(true, 2) is 0xFF0050F0. Frames 1 to 6
        // differ in green alone.
        return 0xFF000000 | (loop ? 0x0000F0 : 0xF00000) | (i * 40 << 8);
    }

    public static byte[] image(int width, int height, int argb, String format) {
        // An RGB image drops the alpha byte, so every written image is opaque.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, format, out);
        } catch (IOException e) {
            // Wrapping the exception keeps image free of a throws clause for its callers.
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * A folder pack with a manifest, intro and loop frames of the given size, audio, thumbnail, six
     * panorama faces and an overlay.
     */
    public static Path folderPack(Path dir, String id, String version, int fps, int introFrames, int loopFrames,
                                  int width, int height) throws IOException {
        Files.createDirectories(dir.resolve("intro"));
        Files.createDirectories(dir.resolve("loop"));
        Files.createDirectories(dir.resolve("panorama"));
        // The JSON is built by concatenation without escaping, so id and version must not contain
        // quotes.
        Files.writeString(dir.resolve("intro_pack.json"), "{\"id\": \"" + id + "\", \"name\": \"Pack " + id
                + "\", \"author\": \"Tester\", \"version\": \"" + version + "\", \"fps\": " + fps + "}");
        for (int i = 1; i <= introFrames; i++) {
            // Names are padded to four digits from frame_0001. Because each frame is one flat
            // colour, a single pixel tells which frame is on screen.
            Files.write(dir.resolve(String.format("intro/frame_%04d.png", i)), image(width, height, color(false, i), "png"));
        }
        for (int i = 1; i <= loopFrames; i++) {
            Files.write(dir.resolve(String.format("loop/frame_%04d.png", i)), image(width, height, color(true, i), "png"));
        }
        try (InputStream ogg = TestGame.class.getResourceAsStream("/assets/reimagined-intro/sounds/intro.ogg")) {
            Files.write(dir.resolve("intro/audio.ogg"), ogg.readAllBytes());
        }
        Files.write(dir.resolve("thumbnail.png"), image(32, 18, 0xFF00FF00, "png"));
        Files.write(dir.resolve("panorama/panorama_overlay.png"), image(40, 30, 0xFF123456, "png"));
        for (int i = 0; i < 6; i++) {
            // The faces differ only in blue, with values 0, 30, 60 and so on up to 150.
            Files.write(dir.resolve("panorama/panorama_" + i + ".png"), image(8, 8, 0xFF000000 | i * 30, "png"));
        }
        return dir;
    }

    /** Zips a folder; with a top folder every entry sits under it. */
    public static Path zip(Path folder, Path zipFile, String topFolder) throws IOException {
        Files.createDirectories(zipFile.getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zipFile));
             Stream<Path> files = Files.walk(folder)) {
            // Sorting fixes the entry order, and skipping directories means the zip holds file
            // entries only.
            for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                // Zip entry names use forward slashes whatever the host's separator is.
                String name = folder.relativize(file).toString().replace('\\', '/');
                // With topFolder "clip", for example, a file is stored as
                // clip/intro/frame_0001.png; with null it is stored at the root.
                out.putNextEntry(new ZipEntry(topFolder == null ? name : topFolder + "/" + name));
                out.write(Files.readAllBytes(file));
                out.closeEntry();
            }
        }
        return zipFile;
    }

    public static void delete(Path path) throws IOException {
        // A missing path is not an error.
        if (!Files.exists(path)) return;
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse order deletes children before their parents, so each directory is empty by
            // the time it is removed.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        }
    }

    /** Serves the given paths from localhost; answers 404 for anything else. */
    public static HttpServer serve(Map<String, byte[]> files) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back later.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The raw path is the lookup key, so a map key such as "/registry.json" matches
            // without the query string.
            byte[] body = files.get(exchange.getRequestURI().getRawPath());
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // The exchange is closed on both branches.
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public static Screen screen() {
        return Minecraft.getInstance().gui.screen();
    }

    /** Renders the current screen and returns the text it drew. */
    public static java.util.List<String> render() {
        Screen screen = screen();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(screen.width, screen.height);
        // The mouse is placed at 0,0 with a partial tick of 0.
        screen.extractRenderState(graphics, 0, 0, 0f);
        return graphics.texts();
    }

    /** Renders the current screen, then clicks the middle of the widget showing this label. */
    public static void click(String label) {
        render();
        AbstractWidget widget = widget(label);
        // The click goes to the widget's centre with button 0. render runs first, before the
        // lookup.
        screen().mouseClicked(new MouseButtonEvent(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0), false);
    }

    public static AbstractWidget widget(String label) {
        // The label must match exactly, including formatting codes such as §a. The error names the
        // current screen so a failed lookup is easy to place.
        return widgets(screen()).filter(w -> w.getMessage().getString().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("No widget \"" + label + "\" on " + screen().getClass().getSimpleName()));
    }

    public static boolean widgetShown(String label) {
        return widgetCount(label) > 0;
    }

    public static long widgetCount(String label) {
        return widgets(screen()).filter(w -> w.getMessage().getString().equals(label)).count();
    }

    /**
     * Each child is yielded if it is a visible AbstractWidget, and it is also searched itself.
     * That way widgets inside a ContainerObjectSelectionList's rows are found. The visibility
     * check applies only to the child, not to what lies below it.
     */
    private static Stream<AbstractWidget> widgets(Object container) {
        Stream<?> children;
        if (container instanceof Screen screen) {
            children = screen.children().stream();
        } else if (container instanceof net.minecraft.client.gui.components.ContainerObjectSelectionList<?> list) {
            children = list.children().stream().flatMap(row -> row.children().stream());
        } else {
            return Stream.empty();
        }
        return children.flatMap(child -> Stream.concat(
                child instanceof AbstractWidget w && w.visible ? Stream.of(w) : Stream.empty(), widgets(child)));
    }

    /** Waits up to ten seconds for the condition, checking every 20 ms. */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before any sleep, so one that already holds returns at once. It
        // times out only after a check made past the deadline fails.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            Thread.sleep(20);
        }
    }
}
