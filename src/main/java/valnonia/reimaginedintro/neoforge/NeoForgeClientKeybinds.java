/*
 * Hooks key mapping registration into NeoForge: init adds a mod-bus listener that registers the
 * ModKeybinds category and then its mappings.
 */
package valnonia.reimaginedintro.neoforge;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import valnonia.reimaginedintro.ReimaginedIntro;
import valnonia.reimaginedintro.client.ModKeybinds;

/**
 * Registers client {@link net.minecraft.client.KeyMapping}s on NeoForge
 * via {@link RegisterKeyMappingsEvent}.
 */
public final class NeoForgeClientKeybinds {

    private NeoForgeClientKeybinds() {}

    public static void init(IEventBus modEventBus) {
        // Call once during mod construction; the listener runs later, when NeoForge fires the
        // event.
        modEventBus.addListener(RegisterKeyMappingsEvent.class, NeoForgeClientKeybinds::onRegisterKeyMappings);
    }

    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.registerCategory(ModKeybinds.CATEGORY);
        // Mappings arrive after their category is registered, through the event's own register
        // method.
        ModKeybinds.registerAll(event::register);
        ReimaginedIntro.LOGGER.info("[ReimaginedIntro] Registered key mappings (NeoForge).");
    }
}
