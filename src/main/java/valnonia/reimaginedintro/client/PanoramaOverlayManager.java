/*
 * Keeps one texture holding the active intro pack's panorama overlay image, registered under the
 * fixed OVERLAY_ID. getOverlayTextureId is the lookup entry point: it reloads when no texture
 * exists or when the active pack id differs from loadedPackId. It returns the id only if loading
 * produced a texture. reload always disposes the previous texture first, so at most one overlay
 * texture is held. cleanup resets both shared fields together.
 */
package valnonia.reimaginedintro.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import valnonia.reimaginedintro.ReimaginedIntro;
import valnonia.reimaginedintro.client.pack.IntroPack;
import valnonia.reimaginedintro.client.pack.IntroPackManager;

public class PanoramaOverlayManager {
    public static final Identifier OVERLAY_ID = ReimaginedIntro.id("active_panorama_overlay");
    private static DynamicTexture dynamicTexture;
    private static String loadedPackId = null;

    public static Identifier getOverlayTextureId() {
        IntroPack pack = IntroPackManager.getActivePack();
        if (pack != null && pack.hasPanoramaOverlay()) {
            String currentPackId = pack.getId();
            // Reload if texture isn't allocated OR if it was loaded for a different pack
            if (dynamicTexture == null || !Objects.equals(currentPackId, loadedPackId)) {
                reload(pack);
            }
            // If the pack had no readable image or decoding failed, dynamicTexture stays null and
            // this returns null; loadedPackId is also null then, so the next call tries the load
            // again.
            return dynamicTexture != null ? OVERLAY_ID : null;
        }
        return null;
    }

    public static synchronized void reload(IntroPack pack) {
        cleanup();
        if (pack == null || !pack.hasPanoramaOverlay()) {
            return;
        }

        try (InputStream is = pack.openPanoramaOverlay()) {
            if (is != null) {
                NativeImage img = NativeImageDecoder.decode(is);
                if (img != null) {
                    // The texture is sized from the decoded image, so setPixels fills it exactly
                    // before upload sends it to the GPU.
                    dynamicTexture = new SmoothDynamicTexture("panorama_overlay", img.getWidth(), img.getHeight(), false);
                    dynamicTexture.setPixels(img);
                    dynamicTexture.upload();

                    // Every pack's overlay is registered under the same OVERLAY_ID, so callers
                    // never need a per-pack id.
                    Minecraft.getInstance().getTextureManager().register(OVERLAY_ID, dynamicTexture);
                    // Set only after a successful upload and registration, so the pack-change
                    // check in getOverlayTextureId sees a pack as loaded only when its texture
                    // really exists.
                    loadedPackId = pack.getId();
                }
            }
        } catch (Exception e) {
            ReimaginedIntro.LOGGER.error("Failed to load custom panorama overlay from pack: " + pack.getName(), e);
            // Releases any texture created before the failure and clears loadedPackId, which
            // leaves the manager in the same state as an empty pack.
            cleanup();
        }
    }

    public static synchronized void cleanup() {
        if (dynamicTexture != null) {
            dynamicTexture.close();
            dynamicTexture = null;
        }
        loadedPackId = null;
    }
}
