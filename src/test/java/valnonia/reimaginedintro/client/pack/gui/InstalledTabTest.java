/*
 * Drives the installed-packs tab of the pack selection screen through its widgets, found by their
 * labels. Each test starts with two folder packs, Alpha and beta, next to the built-in one, and
 * opens the screen. It then uses TestGame to render, click and count buttons. Each listed pack has
 * one Preview button, so the count of those tracks how many packs the list shows.
 */
package valnonia.reimaginedintro.client.pack.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import valnonia.reimaginedintro.TestGame;
import valnonia.reimaginedintro.client.IntroScreen;
import valnonia.reimaginedintro.client.config.ModConfig;
import valnonia.reimaginedintro.client.pack.IntroPackManager;

class InstalledTabTest {
    private static final Path INTROS = TestGame.DIR.resolve("intros");
    private final Minecraft minecraft = Minecraft.getInstance();
    private IntroPackSelectionScreen screen;

    @BeforeEach
    void openWithTwoPacks() throws Exception {
        TestGame.reset();
        TestGame.folderPack(INTROS.resolve("alpha"), "Alpha", "1.0.0", 10, 2, 0, 16, 9);
        TestGame.folderPack(INTROS.resolve("beta"), "beta", "1.0.0", 10, 2, 0, 16, 9);
        IntroPackManager.reloadPacks();
        screen = new IntroPackSelectionScreen(null);
        minecraft.gui.setScreen(screen);
    }

    /**
     * Rendering after setting the text lets the list apply the new filter before anything is
     * counted.
     */
    private static void search(String query) {
        ((EditBox) TestGame.widget("Search")).setValue(query);
        TestGame.render();
    }

    @Test
    void searchSelectAndPreview() throws Exception {
        TestGame.render();
        assertEquals(3, TestGame.widgetCount("Preview"));
        assertNotNull(screen.getThumbnailId("Alpha"));

        // Matching ignores case: ALPHA finds the pack with id Alpha, and beta drops out of the
        // list.
        search("ALPHA");
        assertEquals(1, TestGame.widgetCount("Preview"));
        TestGame.click("Select");
        assertEquals("Alpha", IntroPackManager.getActivePack().getId());
        // Selecting both activates the pack and records its id in ModConfig.
        assertEquals("Alpha", ModConfig.get().selectedPack);
        TestGame.render();
        // The label includes Minecraft formatting codes, so the lookup has to match them exactly.
        assertTrue(TestGame.widgetShown("§aActive ✔"));

        TestGame.click("Preview");
        assertInstanceOf(IntroScreen.class, TestGame.screen());
        // The preview leaves the selection screen; the wait keeps rendering until the same screen
        // instance returns, and the search filter is still applied afterwards.
        TestGame.await(() -> {
            TestGame.render();
            return TestGame.screen() == screen;
        });
        assertEquals(1, TestGame.widgetCount("Preview"));
    }

    @Test
    void uninstallRefreshAndDrop() throws Exception {
        search("beta");
        // The uninstall button only opens a confirmation; confirming returns to this screen with
        // the pack folder deleted and the pack gone from the manager.
        TestGame.click("§c✕");
        assertInstanceOf(ConfirmScreen.class, TestGame.screen());
        TestGame.click("§cUninstall");
        assertSame(screen, TestGame.screen());
        assertFalse(Files.exists(INTROS.resolve("beta")));
        assertEquals(null, IntroPackManager.getPack("beta"));
        assertEquals(0, TestGame.widgetCount("Preview"));

        search("");
        TestGame.folderPack(INTROS.resolve("gamma"), "gamma", "1.0.0", 10, 1, 0, 16, 9);
        // A pack written to disk after the screen opened appears only after this button is
        // clicked, bringing the list to built-in, Alpha and gamma.
        TestGame.click("\uD83D\uDDD8");
        assertNotNull(IntroPackManager.getPack("gamma"));
        assertEquals(3, TestGame.widgetCount("Preview"));

        Path dropped = TestGame.DIR.resolve("dropped");
        Path folder = TestGame.folderPack(dropped.resolve("delta"), "delta", "1.0.0", 10, 1, 0, 16, 9);
        Path zip = TestGame.zip(TestGame.folderPack(dropped.resolve("src"), "epsilon", "1.0.0", 10, 1, 0, 16, 9),
                dropped.resolve("epsilon.zip"), null);
        // Dropping files copies a zip in as a file and a pack folder in as a folder, while a loose
        // PNG is not installed; the list then shows five packs.
        screen.onFilesDrop(List.of(zip, folder, dropped.resolve("src/thumbnail.png")));

        assertTrue(Files.isRegularFile(INTROS.resolve("epsilon.zip")));
        assertTrue(Files.isDirectory(INTROS.resolve("delta/intro")));
        assertFalse(Files.exists(INTROS.resolve("thumbnail.png")));
        TestGame.render();
        assertEquals(5, TestGame.widgetCount("Preview"));
    }
}
