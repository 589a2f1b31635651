// Stand-in for Minecraft's Registries (the game is not available here): the registry keys the mod uses.
package net.minecraft.core.registries;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;

public final class Registries {
    public static final ResourceKey<SoundEvent> SOUND_EVENT = new ResourceKey<>(Identifier.withDefaultNamespace("sound_event"));

    private Registries() {
    }
}
