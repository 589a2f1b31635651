// Stand-in for Minecraft's LoopingAudioStream (the game is not available here).
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.InputStream;

public class LoopingAudioStream implements AudioStream {
    private final AudioStream stream;

    /**
     * Reads nothing, so unlike the game's it never loops.
     */
    public LoopingAudioStream(AudioStreamProvider provider, InputStream input) throws IOException {
        this.stream = provider.create(input);
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    public interface AudioStreamProvider {
        AudioStream create(InputStream input) throws IOException;
    }
}
