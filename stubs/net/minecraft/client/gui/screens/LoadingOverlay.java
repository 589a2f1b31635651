// Stand-in for Minecraft's LoadingOverlay (the game is not available here): the start-up splash
// with the fields and calls that LoadingOverlayMixin works on; nothing is drawn.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class LoadingOverlay extends Overlay {
    private final Minecraft minecraft;
    protected long fadeOutStart = -1L;
    private float currentProgress;

    public LoadingOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractProgressBar(graphics, 0, graphics.guiHeight() - 20, graphics.guiWidth(), graphics.guiHeight() - 10, 1.0f);
    }

    private void extractProgressBar(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, float fade) {
        graphics.fill(x0, y0, x0 + (int) ((x1 - x0) * currentProgress), y1, 0xFFFFFFFF);
    }
}
