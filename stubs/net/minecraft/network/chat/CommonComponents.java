// Stand-in for Minecraft's CommonComponents (the game is not available here).
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component GUI_DONE = Component.literal("Done");
    public static final Component GUI_CANCEL = Component.literal("Cancel");

    private CommonComponents() {
    }
}
