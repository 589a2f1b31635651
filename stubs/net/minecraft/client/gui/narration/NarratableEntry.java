// Stand-in for Minecraft's NarratableEntry (the game is not available here).
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
