// Stand-in for Minecraft's SoundInstance (the game is not available here).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public interface SoundInstance {
    Identifier getIdentifier();

    float getVolume();

    enum Attenuation {
        NONE
    }
}
