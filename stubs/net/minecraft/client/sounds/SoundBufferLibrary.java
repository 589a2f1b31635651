// Stand-in for Minecraft's SoundBufferLibrary (the game is not available here): the sound streams
// that SoundBufferLibraryMixin serves; the game's own sounds are not here.
package net.minecraft.client.sounds;

import java.io.FileNotFoundException;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.Identifier;

public class SoundBufferLibrary {
    public CompletableFuture<AudioStream> getStream(Identifier id, boolean looping) {
        return CompletableFuture.failedFuture(new FileNotFoundException(id.toString()));
    }
}
