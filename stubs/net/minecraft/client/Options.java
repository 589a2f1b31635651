// Stand-in for Minecraft's Options (the game is not available here): every sound source at full
// volume, and the dark splash option.
package net.minecraft.client;

import net.minecraft.sounds.SoundSource;

public class Options {
    private final OptionInstance<Boolean> darkMojangStudiosBackground = new OptionInstance<>(false);

    public float getSoundSourceVolume(SoundSource source) {
        return 1.0f;
    }

    public OptionInstance<Boolean> darkMojangStudiosBackground() {
        return darkMojangStudiosBackground;
    }
}
