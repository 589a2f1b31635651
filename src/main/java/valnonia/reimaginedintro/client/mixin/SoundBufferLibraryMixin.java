/*
 * Serves the intro sound from the active intro pack. The head of getStream is intercepted for the
 * intro id: namespace reimagined-intro with path sounds/intro.ogg or intro. For a non-default pack
 * that has audio, it returns a future that opens the pack's audio and decodes it with JOrbis,
 * looping when asked. For the default pack, a pack without audio or other ids, the original
 * getStream runs. Decoding runs on the non-critical IO pool.
 */
package valnonia.reimaginedintro.client.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.client.sounds.LoopingAudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import valnonia.reimaginedintro.client.pack.DefaultIntroPack;
import valnonia.reimaginedintro.client.pack.IntroPack;
import valnonia.reimaginedintro.client.pack.IntroPackManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SoundBufferLibrary.class)
public class SoundBufferLibraryMixin {

    @Inject(method = "getStream", at = @At("HEAD"), cancellable = true)
    private void getCustomIntroStream(Identifier id, boolean looping, CallbackInfoReturnable<CompletableFuture<AudioStream>> cir) {
        // Both path forms are matched, so the sound is caught whichever id form is requested.
        if ("reimagined-intro".equals(id.getNamespace()) && ("sounds/intro.ogg".equals(id.getPath()) || "intro".equals(id.getPath()))) {
            IntroPack pack = IntroPackManager.getActivePack();
            // DefaultIntroPack is excluded so its sound goes through normal resource loading.
            if (pack != null && pack.hasAudio() && !(pack instanceof DefaultIntroPack)) {
                // Opening and decoder setup run off the calling thread on Util.nonCriticalIoPool.
                cir.setReturnValue(CompletableFuture.supplyAsync(() -> {
                    try {
                        InputStream is = pack.openAudio();
                        if (is == null) {
                            throw new IOException("Failed to open audio stream for intro pack: " + pack.getName());
                        }
                        try {
                            // On success the AudioStream takes over the input stream. The cast
                            // lets both branches of the conditional share one type. The looping
                            // form receives the JOrbis constructor as a factory.
                            return looping ? (AudioStream) new LoopingAudioStream(JOrbisAudioStream::new, is) : new JOrbisAudioStream(is);
                        } catch (IOException e) {
                            // A file the decoder refuses is closed here; no stream owns it.
                            is.close();
                            throw e;
                        }
                    } catch (IOException e) {
                        // The supplier cannot throw checked exceptions, so IOException is wrapped
                        // and the future completes exceptionally.
                        throw new CompletionException(e);
                    }
                }, Util.nonCriticalIoPool()));
            }
        }
    }
}
