/*
 * Works ModConfigScreen through clicks on its widgets while a 1920x1080 pack is active. It then
 * checks what Done and Apply write to config/reimagined-intro.json and to the frame cache. The
 * labels are matched exactly, formatting codes included.
 */
package valnonia.reimaginedintro.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import valnonia.reimaginedintro.TestGame;
import valnonia.reimaginedintro.client.pack.FrameCacheManager;
import valnonia.reimaginedintro.client.pack.IntroPackManager;

class ModConfigScreenTest {
    private final Minecraft minecraft = Minecraft.getInstance();

    @BeforeEach
    void openWithFullHdPack() throws Exception {
        TestGame.reset();
        TestGame.folderPack(TestGame.DIR.resolve("intros/hd"), "hd", "1.0.0", 30, 2, 1, 1920, 1080);
        IntroPackManager.reloadPacks();
        IntroPackManager.setActivePack(IntroPackManager.getPack("hd"));
        // A null parent means that closing the screen leaves no screen at all.
        minecraft.gui.setScreen(new ModConfigScreen(null));
    }

    private static JsonObject savedConfig() throws Exception {
        return JsonParser.parseString(Files.readString(TestGame.DIR.resolve("config/reimagined-intro.json"))).getAsJsonObject();
    }

    @Test
    void togglesAndVolumeAreSavedByDone() throws Exception {
        // Each click flips a setting from its default, so the false values saved later show the
        // clicks took effect.
        TestGame.click("Startup Intro: §aYes");
        TestGame.click("Title Screen: §6Animated");
        TestGame.click("Skip Prompt: §aYes");
        TestGame.click("Options Button: §aShown");
        AbstractWidget volume = TestGame.widget("Intro Volume: 100%");
        // The click lands a quarter of the way along the track, inset by 4 pixels at each end,
        // which sets 25%.
        TestGame.screen().mouseClicked(new MouseButtonEvent(volume.getX() + 4 + (volume.getWidth() - 8) * 0.25, volume.getY() + 5, 0), false);
        assertEquals("Intro Volume: 25%", volume.getMessage().getString());

        TestGame.click("Done");

        // Done saves the config and returns to the null parent.
        assertNull(TestGame.screen());
        JsonObject saved = savedConfig();
        assertFalse(saved.get("enableIntro").getAsBoolean());
        assertFalse(saved.get("enableTitleScreenLoop").getAsBoolean());
        assertFalse(saved.get("showSkipPrompt").getAsBoolean());
        assertFalse(saved.get("showOptionsButton").getAsBoolean());
        assertEquals(0.25, saved.get("introVolume").getAsDouble(), 0.001);
    }

    @Test
    void applyAt720pMakesTheCacheAndClearResetsToMax() throws Exception {
        // A single click moves the resolution from Max to 720p.
        TestGame.click("Resolution: Max");
        assertEquals("Resolution: 720p", TestGame.widget("Resolution: 720p").getMessage().getString());
        TestGame.click("Apply");

        Screen screen = TestGame.screen();
        // The screen is ticked inside the wait so that progress on the cache build can reach it,
        // until the Ready label appears.
        TestGame.await(() -> {
            screen.tick();
            return TestGame.widgetShown("§aReady");
        });
        assertEquals("720p", savedConfig().get("videoResolution").getAsString());
        // Cached frames keep their names but are stored as JPEG under the cache folder for that
        // resolution.
        Path cached = FrameCacheManager.getResolutionCacheDir("hd", VideoResolution.P720).resolve("intro/frame_0001.jpg");
        assertTrue(Files.isRegularFile(cached));

        // The red cross resets the resolution to Max, saves "original" to the config and removes
        // the whole cache root.
        TestGame.click("§c✕");

        assertTrue(TestGame.widgetShown("Resolution: Max"));
        assertEquals("original", savedConfig().get("videoResolution").getAsString());
        assertFalse(Files.exists(FrameCacheManager.getCacheRoot()));
    }
}
