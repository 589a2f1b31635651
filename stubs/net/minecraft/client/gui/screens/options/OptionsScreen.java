// Stand-in for Minecraft's Options screen (the game is not available here): the Screen that
// OptionsScreenMixin targets, without the game's own widgets.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OptionsScreen extends Screen {
    public OptionsScreen() {
        super(Component.literal("Options"));
    }
}
