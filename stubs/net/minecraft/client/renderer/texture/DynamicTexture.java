// Stand-in for Minecraft's DynamicTexture (the game is not available here): holds its pixels;
// upload() sizes the GPU texture to them. Setting new pixels closes the old ones.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTexture;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(String label, int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
        this.texture = new GpuTexture(width, height);
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void setPixels(NativeImage image) {
        if (pixels != null && pixels != image) {
            pixels.close();
        }
        pixels = image;
    }

    public void upload() {
        if (pixels != null) {
            texture = new GpuTexture(pixels.getWidth(), pixels.getHeight());
        }
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        super.close();
    }
}
