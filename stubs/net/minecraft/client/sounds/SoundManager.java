// Stand-in for Minecraft's SoundManager (the game is not available here): no audio device, but it
// knows which sounds are playing until they are stopped.
package net.minecraft.client.sounds;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> playing = new CopyOnWriteArrayList<>();

    public void play(SoundInstance sound) {
        playing.add(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    public List<SoundInstance> getPlayingSounds() {
        return List.copyOf(playing);
    }
}
