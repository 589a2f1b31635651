// Stand-in for Minecraft's PlainTextButton (the game is not available here): the title screen's
// copyright line.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class PlainTextButton extends Button {
    public PlainTextButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress);
    }
}
