// Stand-in for Minecraft's Panorama (the game is not available here): the title-screen background
// that PanoramaMixin targets; nothing is drawn.
package net.minecraft.client.renderer;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public class Panorama {
    public void extractRenderState(GuiGraphicsExtractor graphics, int width, int height, boolean spin) {
    }
}
