// Stand-in for Minecraft's AbstractTexture (the game is not available here): a GPU texture that is
// only sized, with its filter mode.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuTexture;

public abstract class AbstractTexture implements AutoCloseable {
    protected GpuTexture texture;
    private boolean blur;

    public GpuTexture getTexture() {
        return texture;
    }

    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
    }

    public boolean isBlur() {
        return blur;
    }

    @Override
    public void close() {
        texture = null;
    }
}
