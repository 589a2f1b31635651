// Stand-in for NeoForge's RegisterKeyMappingsEvent (NeoForge is not available here): collects the
// key categories and mappings in the order they are registered.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping.Category> categories = new ArrayList<>();
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void registerCategory(KeyMapping.Category category) {
        categories.add(category);
    }

    public void register(KeyMapping mapping) {
        mappings.add(mapping);
    }

    public List<KeyMapping.Category> getCategories() {
        return categories;
    }

    public List<KeyMapping> getMappings() {
        return mappings;
    }
}
