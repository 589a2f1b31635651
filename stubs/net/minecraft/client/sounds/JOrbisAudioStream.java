// Stand-in for Minecraft's JOrbisAudioStream (the game is not available here): no audio device,
// so the Ogg data is held, not decoded.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.InputStream;

public class JOrbisAudioStream implements AudioStream {
    private final InputStream input;

    public JOrbisAudioStream(InputStream input) throws IOException {
        this.input = input;
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
