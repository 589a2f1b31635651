// Stand-in for Minecraft's LogoRenderer (the game is not available here): draws nothing.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public class LogoRenderer {
    public void extractRenderState(GuiGraphicsExtractor graphics, int width, float alpha) {
    }
}
