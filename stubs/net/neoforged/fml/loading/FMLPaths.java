// Stand-in for NeoForge's FMLPaths (NeoForge is not available here): the game dir is the working
// directory, and the config dir is its config/.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return Path.of("").toAbsolutePath().resolve(relative);
    }
}
