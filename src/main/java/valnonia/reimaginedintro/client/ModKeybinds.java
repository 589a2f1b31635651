/*
 * Declares three keyboard bindings that share one category under the mod's id, and hands them to a
 * caller-supplied registrar so the loader-specific code decides how they are registered.
 * registerAll has to be called before the bindings exist in the game's key settings.
 * getOpenOptionsKeyDisplay reads the label of whatever key is currently bound, so a player's
 * rebinding is reflected in it.
 */
package valnonia.reimaginedintro.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;

import valnonia.reimaginedintro.ReimaginedIntro;

public final class ModKeybinds {
    public static final KeyMapping.Category CATEGORY =
            new KeyMapping.Category(ReimaginedIntro.id("general"));

    public static final KeyMapping REPLAY_INTRO = new KeyMapping(
            "key.reimagined-intro.replay_intro",
            InputConstants.Type.KEYBOARD,
            295,
            CATEGORY,
            1);

    public static final KeyMapping OPEN_OPTIONS = new KeyMapping(
            "key.reimagined-intro.open_options",
            InputConstants.Type.KEYBOARD,
            296,
            CATEGORY,
            2);

    public static final KeyMapping OPEN_PACKS = new KeyMapping(
            "key.reimagined-intro.open_packs",
            InputConstants.Type.KEYBOARD,
            297,
            CATEGORY,
            3);

    /**
     * List.of gives a fixed, immutable list, so registerAll passes each binding exactly once, in
     * this declaration order.
     */
    private static final List<KeyMapping> ALL = List.of(
            REPLAY_INTRO,
            OPEN_OPTIONS,
            OPEN_PACKS);

    private ModKeybinds() {
    }

    /**
     * Each binding goes to the registrar in turn; a new binding only reaches the game if it is
     * added to ALL.
     */
    public static void registerAll(Consumer<KeyMapping> registrar) {
        ALL.forEach(registrar);
    }

    public static Component getOpenOptionsKeyDisplay() {
        return OPEN_OPTIONS.getTranslatedKeyMessage();
    }
}
