// Stand-in for Minecraft's SimpleSoundInstance (the game is not available here): a sound request.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance implements SoundInstance {
    private final Identifier identifier;
    private final float volume;

    /**
     * Keeps only the id and volume; pitch, source, position and looping are dropped.
     */
    public SimpleSoundInstance(Identifier identifier, SoundSource source, float volume, float pitch, RandomSource random,
                               boolean looping, int delay, Attenuation attenuation, double x, double y, double z,
                               boolean relative) {
        this.identifier = identifier;
        this.volume = volume;
    }

    @Override
    public Identifier getIdentifier() {
        return identifier;
    }

    @Override
    public float getVolume() {
        return volume;
    }
}
