// Stand-in for Minecraft's GuiGraphicsExtractor (the game is not available here): nothing is
// rendered; draw calls do nothing but keep the text drawn, so a frame can be read.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final List<String> texts = new ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public List<String> texts() {
        return texts;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void outline(int x, int y, int width, int height, int color) {
    }

    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
    }

    public void text(Font font, Component text, int x, int y, int color) {
        texts.add(text.getString());
    }

    public void text(Font font, String text, int x, int y, int color) {
        texts.add(text);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        texts.add(text.getString());
    }

    /**
     * Tooltip lines are dropped in this stub, unlike the game, which draws them on the next frame,
     * so texts() never holds them.
     */
    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
    }
}
