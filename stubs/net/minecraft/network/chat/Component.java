// Stand-in for Minecraft's Component (the game is not available here): plain text with styles.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.util.FormattedCharSequence;

public final class Component {
    private final String text;
    private final Set<ChatFormatting> styles = EnumSet.noneOf(ChatFormatting.class);

    private Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public static Component empty() {
        return new Component("");
    }

    /**
     * Formats only pile up here; a later colour or RESET does not replace earlier formats as the
     * game's style does.
     */
    public Component withStyle(ChatFormatting... formatting) {
        styles.addAll(Set.of(formatting));
        return this;
    }

    public Component copy() {
        Component copy = new Component(text);
        copy.styles.addAll(styles);
        return copy;
    }

    public boolean isBold() {
        return styles.contains(ChatFormatting.BOLD);
    }

    public String getString() {
        return text;
    }

    public FormattedCharSequence getVisualOrderText() {
        return new FormattedCharSequence(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
