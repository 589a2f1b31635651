// Stand-in for Minecraft's screen holder (the game is not available here): setScreen removes the
// old screen and initialises the new one at the window size.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    private Screen screen;
    private Overlay overlay;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    public Overlay overlay() {
        return overlay;
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    public void setScreen(Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null) {
            old.removed();
        }
        if (next != null) {
            next.init(minecraft.getWindowWidth(), minecraft.getWindowHeight());
        }
    }
}
