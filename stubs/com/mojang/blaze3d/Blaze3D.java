// Stand-in for the game's Blaze3D (the game is not available here): opening a folder in the
// desktop's file manager is a host feature, so it is only logged.
package com.mojang.blaze3d;

import java.nio.file.Path;

public final class Blaze3D {
    private Blaze3D() {
    }

    public static void openPath(Path path) {
        System.out.println("[stand-in] open folder " + path);
    }
}
