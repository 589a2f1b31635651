// Stand-in for Minecraft's SplashRenderer (the game is not available here): draws nothing.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class SplashRenderer {
    public void extractRenderState(GuiGraphicsExtractor graphics, int width, Font font, float alpha) {
    }
}
