package valnonia.reimaginedintro.platform;

import java.util.ServiceLoader;

/**
 * Finds the loader's implementation of each service, so common code names no loader.
 */
public final class Services {
    public static final PlatformHelper PLATFORM = load(PlatformHelper.class);

    private Services() {
    }

    private static <T> T load(Class<T> type) {
        return ServiceLoader.load(type, Services.class.getClassLoader()).findFirst()
                .orElseThrow(() -> new IllegalStateException("No implementation of " + type.getName()));
    }
}
