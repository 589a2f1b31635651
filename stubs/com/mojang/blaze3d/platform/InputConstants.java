// Stand-in for the game's InputConstants (the game is not available here).
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int UNKNOWN = -1;

    private InputConstants() {
    }

    public enum Type {
        KEYBOARD
    }
}
