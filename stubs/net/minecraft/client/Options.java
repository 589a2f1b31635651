// Stand-in for Minecraft's Options (the game is not available here): sound volumes and the dark
// splash option.
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.sounds.SoundSource;

public class Options {
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);
    private final OptionInstance<Boolean> darkMojangStudiosBackground = new OptionInstance<>(false);

    public float getSoundSourceVolume(SoundSource source) {
        return volumes.getOrDefault(source, 1.0f);
    }

    public void setSoundSourceVolume(SoundSource source, float volume) {
        volumes.put(source, volume);
    }

    public OptionInstance<Boolean> darkMojangStudiosBackground() {
        return darkMojangStudiosBackground;
    }
}
