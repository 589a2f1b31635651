// Stand-in for Minecraft's MouseButtonEvent (the game is not available here): a click at x, y.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
