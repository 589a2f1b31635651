// Stand-in for Minecraft's TitleScreen (the game is not available here): the fields and calls that
// TitleScreenMixin works on, and the copyright line it removes.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.LogoRenderer;
import net.minecraft.client.gui.components.PlainTextButton;
import net.minecraft.client.gui.components.SplashRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

public class TitleScreen extends Screen {
    private final LogoRenderer logoRenderer = new LogoRenderer();
    private final SplashRenderer splash = new SplashRenderer();
    private boolean fading;
    private long fadeInStart;

    public TitleScreen(boolean fading) {
        super(Component.literal("Title Screen"));
        this.fading = fading;
    }

    @Override
    protected void init() {
        Component copyright = Component.literal("Copyright Mojang AB. Do not distribute!");
        int copyrightWidth = font.width(copyright);
        addRenderableWidget(new PlainTextButton(width - copyrightWidth - 2, height - 10, copyrightWidth, 10, copyright, b -> { }));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (fadeInStart == 0L && fading) {
            fadeInStart = Util.getMillis();
        }
        extractPanorama(graphics, partialTick);
        logoRenderer.extractRenderState(graphics, width, 1.0f);
        splash.extractRenderState(graphics, width, font, 1.0f);
        graphics.text(font, "Minecraft", 2, height - 10, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws nothing here, unlike the game, which draws the panorama background.
     */
    protected void extractPanorama(GuiGraphicsExtractor graphics, float partialTick) {
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
