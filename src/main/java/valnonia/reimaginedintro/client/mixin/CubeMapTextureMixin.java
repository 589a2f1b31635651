/*
 * Replaces the title-screen panorama cubemap with faces taken from the active intro pack. At the
 * start of the texture's loadContents, for the id minecraft:textures/gui/title/background/panorama
 * only, it decodes six face images from the pack and stacks them top to bottom into one image six
 * faces tall. It then returns that image as the texture contents, which cancels the game's own
 * loading. Any failure is logged and the return value stays unset, so the game's own loading runs
 * instead.
 */
package valnonia.reimaginedintro.client.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.renderer.texture.CubeMapTexture;
import net.minecraft.client.renderer.texture.MipmapStrategy;
import net.minecraft.client.renderer.texture.ReloadableTexture;
import net.minecraft.client.renderer.texture.TextureContents;
import net.minecraft.client.resources.metadata.texture.TextureMetadataSection;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import valnonia.reimaginedintro.ReimaginedIntro;
import valnonia.reimaginedintro.client.NativeImageDecoder;
import valnonia.reimaginedintro.client.pack.IntroPack;
import valnonia.reimaginedintro.client.pack.IntroPackManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CubeMapTexture.class)
public abstract class CubeMapTextureMixin {

    /**
     * Injected at HEAD and cancellable: setting the return value skips the original method, while
     * returning without one lets it run unchanged.
     */
    @Inject(method = "loadContents", at = @At("HEAD"), cancellable = true)
    private void loadCustomCubemap(ResourceManager resourceManager, CallbackInfoReturnable<TextureContents> cir) {
        // The cast goes through Object because the mixin class is not statically a
        // ReloadableTexture; at runtime this is the CubeMapTexture instance.
        ReloadableTexture self = (ReloadableTexture)(Object)this;
        Identifier location = self.resourceId();

        if ("minecraft".equals(location.getNamespace()) && "textures/gui/title/background/panorama".equals(location.getPath())) {
            IntroPack pack = IntroPackManager.getActivePack();
            // With no pack or no panorama, return early so the built-in panorama loads.
            if (pack == null || !pack.hasPanorama()) {
                return;
            }

            // Declared outside the try so the catch can close a partly filled stacked image.
            NativeImage fullImage = null;
            // Face order in the stacked cubemap image
            int[] order = {1, 3, 5, 4, 0, 2};
            // Both stay -1 until the first decoded face sets the size every later face must match.
            int w = -1;
            int h = -1;

            try {
                // Slot i of the stacked image gets pack face order[i], e.g. slot 0 gets panorama_1
                // and slot 4 gets panorama_0.
                for (int i = 0; i < 6; i++) {
                    int index = order[i];
                    NativeImage faceImage;
                    // try-with-resources closes the pack stream once decoding finishes or throws.
                    try (InputStream stream = pack.openPanoramaFace(index)) {
                        if (stream == null) {
                            throw new IOException("Missing panorama face: panorama_" + index + ".png in pack " + pack.getName());
                        }
                        faceImage = NativeImageDecoder.decode(stream);
                    }

                    if (faceImage == null) {
                        throw new IOException("Failed to decode panorama face: panorama_" + index + ".png");
                    }

                    // The first face fixes the size and allocates the stacked image as w by 6h,
                    // e.g. 512x512 faces give 512x3072.
                    if (i == 0) {
                        w = faceImage.getWidth();
                        h = faceImage.getHeight();
                        fullImage = new NativeImage(w, h * 6, false);
                    } else {
                        // A face of another size is closed before throwing, because its copy would
                        // not fit its slot.
                        if (faceImage.getWidth() != w || faceImage.getHeight() != h) {
                            faceImage.close();
                            throw new IOException("Panorama face dimensions do not match: face 0 is " + w + "x" + h + ", but face " + index + " is " + faceImage.getWidth() + "x" + faceImage.getHeight());
                        }
                    }

                    // Each face is copied to rows starting at i*h, e.g. with h = 512 slot 3 begins
                    // at row 1536.
                    faceImage.copyRect(fullImage, 0, 0, 0, i * h, w, h, false, true);
                    // Faces are freed right after copying; only the stacked image leaves this
                    // method.
                    faceImage.close();
                }

                // The stacked image is handed to TextureContents, so it is not closed on success.
                cir.setReturnValue(new TextureContents(fullImage, new TextureMetadataSection(true, false, MipmapStrategy.MEAN, 0.0F)));
            } catch (Throwable e) {
                ReimaginedIntro.LOGGER.error("Failed to load custom panorama from pack: " + pack.getName(), e);
                if (fullImage != null) {
                    fullImage.close();
                }
            }
        }
    }
}
