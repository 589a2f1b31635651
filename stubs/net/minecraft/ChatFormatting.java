// Stand-in for Minecraft's ChatFormatting (the game is not available here).
package net.minecraft;

public enum ChatFormatting {
    GRAY, DARK_GRAY, WHITE, BOLD
}
