// Stand-in for Minecraft's KeyMapping (the game is not available here): a named key in a category.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private final String name;
    private final InputConstants.Type type;
    private final int key;

    /**
     * The category and sortOrder are dropped in this stub, unlike Minecraft, which keeps the
     * category.
     */
    public KeyMapping(String name, InputConstants.Type type, int key, Category category, int sortOrder) {
        this.name = name;
        this.type = type;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public boolean isUnbound() {
        return key == InputConstants.UNKNOWN;
    }

    public boolean matches(KeyEvent event) {
        return type == InputConstants.Type.KEYBOARD && !isUnbound() && event.key() == key;
    }

    public Component getTranslatedKeyMessage() {
        return Component.literal("key " + key);
    }

    public record Category(Identifier id) {
    }
}
