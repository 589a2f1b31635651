// Stand-in for Minecraft's Identifier (the game is not available here): a namespace:path pair.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public Identifier {
        // As in the game, a path holds only lowercase letters, digits and / . _ -
        if (!path.matches("[a-z0-9/._-]*")) {
            throw new IllegalArgumentException("Invalid identifier path: " + namespace + ":" + path);
        }
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier("minecraft", path);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
