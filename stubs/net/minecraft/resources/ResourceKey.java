// Stand-in for Minecraft's ResourceKey (the game is not available here): names a registry.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier location) {
}
