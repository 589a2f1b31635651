// Stand-in for Minecraft's Overlay (the game is not available here): drawn above the screen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

public abstract class Overlay implements Renderable {
}
