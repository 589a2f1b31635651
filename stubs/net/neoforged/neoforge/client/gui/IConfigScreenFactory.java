// Stand-in for NeoForge's IConfigScreenFactory (NeoForge is not available here): makes a mod's
// config screen from the mods list.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

@FunctionalInterface
public interface IConfigScreenFactory {
    Screen createScreen(Minecraft minecraft, Screen modListScreen);
}
