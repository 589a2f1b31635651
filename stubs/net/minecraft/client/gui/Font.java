// Stand-in for Minecraft's Font (the game is not available here): every glyph is 6 px wide, bold
// adds 1 px, and formatting codes (a section sign and the next character) take no room.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /**
     * Every visible character counts as 6 px in this stub, unlike Minecraft's font, whose width
     * varies from glyph to glyph.
     */
    private static final int GLYPH_WIDTH = 6;

    public int width(String text) {
        return visibleLength(text) * GLYPH_WIDTH;
    }

    public int width(Component component) {
        int length = visibleLength(component.getString());
        return length * GLYPH_WIDTH + (component.isBold() ? length : 0);
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int end = 0;
        while (end < text.length() && width(text.substring(0, end + 1)) <= maxWidth) {
            end++;
        }
        return text.substring(0, end);
    }

    public List<FormattedCharSequence> split(Component component, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : component.getString().split(" ")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && width(candidate) > maxWidth) {
                lines.add(new FormattedCharSequence(line.toString()));
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(candidate);
            }
        }
        lines.add(new FormattedCharSequence(line.toString()));
        return lines;
    }

    private static int visibleLength(String text) {
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7') {
                i++;
            } else {
                length++;
            }
        }
        return length;
    }
}
