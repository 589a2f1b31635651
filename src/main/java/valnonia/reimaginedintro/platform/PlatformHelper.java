package valnonia.reimaginedintro.platform;

import java.nio.file.Path;

/**
 * The loader's answers that common code needs. Each loader module supplies one implementation
 * through META-INF/services.
 */
public interface PlatformHelper {
    Path getGameDir();

    Path getConfigDir();
}
