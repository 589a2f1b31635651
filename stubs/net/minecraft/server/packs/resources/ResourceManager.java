// Stand-in for Minecraft's ResourceManager (the game is not available here): the game's resources
// are not here, so it holds none.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
