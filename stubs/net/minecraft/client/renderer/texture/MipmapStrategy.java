// Stand-in for Minecraft's MipmapStrategy (the game is not available here).
package net.minecraft.client.renderer.texture;

public enum MipmapStrategy {
    MEAN
}
