/*
 * Redirects the overlay blit in Panorama.extractRenderState. If the active pack has a panorama
 * overlay and PanoramaOverlayManager gives a texture id, that texture is drawn in place of the
 * original. A 16x128 texture reuses the original blit arguments. Any other size is scaled to cover
 * the drawn area with its own aspect ratio and centred. In every other case the original call runs
 * unchanged.
 */
package valnonia.reimaginedintro.client.mixin;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.Panorama;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import valnonia.reimaginedintro.client.PanoramaOverlayManager;
import valnonia.reimaginedintro.client.pack.IntroPack;
import valnonia.reimaginedintro.client.pack.IntroPackManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(Panorama.class)
public class PanoramaMixin {

    @Redirect(method = "extractRenderState", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;blit(Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIFFIIIIII)V"))
    private void fillPanoramaOverlay(GuiGraphicsExtractor guiGraphics, RenderPipeline pipeline, Identifier texture, int x, int y, float uOffset, float vOffset, int width, int height, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        IntroPack pack = IntroPackManager.getActivePack();
        if (pack != null && pack.hasPanoramaOverlay()) {
            Identifier customOverlay = PanoramaOverlayManager.getOverlayTextureId();
            // With no overlay texture id available yet, the original overlay is drawn.
            if (customOverlay == null) {
                guiGraphics.blit(pipeline, texture, x, y, uOffset, vOffset, width, height, uWidth, vHeight, textureWidth, textureHeight);
                return;
            }

            // 16:9 is used when the texture is not found or reports a zero size.
            float targetAspect = 16.0f / 9.0f;

            AbstractTexture tex = Minecraft.getInstance().getTextureManager().getTexture(customOverlay);
            if (tex != null && tex.getTexture() != null) {
                int tw = tex.getTexture().getWidth(0);
                int th = tex.getTexture().getHeight(0);
                // A 16x128 texture is drawn exactly like the original call, with its UVs, sizes
                // and pipeline.
                if (tw == 16 && th == 128) {
                    guiGraphics.blit(pipeline, customOverlay, x, y, uOffset, vOffset, width, height, uWidth, vHeight, textureWidth, textureHeight);
                    return;
                }
                if (tw > 0 && th > 0) {
                    targetAspect = (float)tw / th;
                }
            }

            float screenAspect = (float)width / height;
            int renderWidth, renderHeight, renderX, renderY;

            // Cover fit: the image fills one axis and overflows the other evenly. E.g. a 480x270
            // area with a square texture gives 480x480 at y = -105. A 320x240 area at 16:9 gives
            // 426x240 at x = -53.
            if (screenAspect > targetAspect) {
                renderWidth = width;
                renderHeight = (int)(width / targetAspect);
                renderX = 0;
                renderY = (height - renderHeight) / 2;
            } else {
                renderHeight = height;
                renderWidth = (int)(height * targetAspect);
                renderX = (width - renderWidth) / 2;
                renderY = 0;
            }

            // Draws the whole texture, UV 0 to 1, into the computed rectangle, whose offsets are
            // measured from 0,0.
            guiGraphics.blit(customOverlay, renderX, renderY, renderX + renderWidth, renderY + renderHeight, 0.0f, 1.0f, 0.0f, 1.0f);
        } else {
            guiGraphics.blit(pipeline, texture, x, y, uOffset, vOffset, width, height, uWidth, vHeight, textureWidth, textureHeight);
        }
    }
}
