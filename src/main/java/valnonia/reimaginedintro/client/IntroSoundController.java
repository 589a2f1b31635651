/*
 * Plays and stops the active pack's intro audio as one sound on the master channel, keeping the
 * instance it started so it can check and stop it. play does nothing when the pack has no audio,
 * when the previous sound is still active, or when the master or configured intro volume is zero
 * or less.
 */
package valnonia.reimaginedintro.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

import valnonia.reimaginedintro.ReimaginedIntro;
import valnonia.reimaginedintro.client.config.ModConfig;
import valnonia.reimaginedintro.client.pack.IntroPack;
import valnonia.reimaginedintro.client.pack.IntroPackManager;

public class IntroSoundController {

    private static SimpleSoundInstance currentSound = null;
    /**
     * Set true by play and cleared only by stop, so it stays true after the sound ends on its own.
     */
    private static boolean playingIntro = false;

    public static void play() {
        IntroPack pack = IntroPackManager.getActivePack();
        if (pack == null || !pack.hasAudio()) return;

        // Stops a second call from stacking an overlapping copy while the first is still active.
        if (currentSound != null && Minecraft.getInstance().getSoundManager().isActive(currentSound)) {
            return;
        }

        float masterVol = Minecraft.getInstance().options.getSoundSourceVolume(SoundSource.MASTER);
        if (masterVol <= 0f) return;

        float volume = ModConfig.get().introVolume;
        if (volume <= 0f) return;

        // Pitch 1, no looping and no delay. Attenuation NONE at the origin, with the final
        // argument marking it relative to the listener, keeps the loudness the same wherever the
        // player stands.
        currentSound = new SimpleSoundInstance(
            ReimaginedIntro.INTRO_SOUND_ID,
            SoundSource.MASTER,
            volume,
            1.0F,
            RandomSource.create(),
            false,
            0,
            SoundInstance.Attenuation.NONE,
            0,
            0,
            0,
            true
        );
        playingIntro = true;
        Minecraft.getInstance().getSoundManager().play(currentSound);
    }

    public static boolean isPlaying() {
        return currentSound != null && Minecraft.getInstance().getSoundManager().isActive(currentSound);
    }

    public static boolean isPlayingIntro() {
        return playingIntro;
    }

    public static void stop() {
        playingIntro = false;
        if (currentSound != null) {
            Minecraft.getInstance().getSoundManager().stop(currentSound);
            // Dropping the reference lets the next play start a fresh instance.
            currentSound = null;
        }
    }
}
