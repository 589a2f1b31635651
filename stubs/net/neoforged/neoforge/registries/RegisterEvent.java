// Stand-in for NeoForge's RegisterEvent (NeoForge is not available here): fired once per registry;
// a consumer runs only for its own registry and what it registers is kept.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;

public class RegisterEvent extends Event {
    private final ResourceKey<?> registryKey;
    private final Map<Identifier, Object> registered = new LinkedHashMap<>();

    public RegisterEvent(ResourceKey<?> registryKey) {
        this.registryKey = registryKey;
    }

    public <T> void register(ResourceKey<T> key, Consumer<RegisterHelper<T>> consumer) {
        if (registryKey.equals(key)) {
            consumer.accept((id, value) -> {
                if (registered.putIfAbsent(id, value) != null) {
                    throw new IllegalStateException("Duplicate registration " + id);
                }
            });
        }
    }

    public Map<Identifier, Object> getRegistered() {
        return registered;
    }

    @FunctionalInterface
    public interface RegisterHelper<T> {
        void register(Identifier id, T value);
    }
}
