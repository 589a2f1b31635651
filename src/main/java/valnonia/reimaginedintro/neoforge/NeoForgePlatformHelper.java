/*
 * Answers the common code's directory questions on NeoForge by handing back the game and config
 * paths that FML holds.
 */
package valnonia.reimaginedintro.neoforge;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

import valnonia.reimaginedintro.platform.PlatformHelper;

public class NeoForgePlatformHelper implements PlatformHelper {
    @Override
    public Path getGameDir() {
        return FMLPaths.GAMEDIR.get();
    }

    @Override
    public Path getConfigDir() {
        return FMLPaths.CONFIGDIR.get();
    }
}
