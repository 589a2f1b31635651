// Stand-in for the game's GpuTexture (the game is not available here): no GPU, only the size.
package com.mojang.blaze3d.textures;

public class GpuTexture {
    private final int width;
    private final int height;

    public GpuTexture(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth(int mipLevel) {
        return width >> mipLevel;
    }

    public int getHeight(int mipLevel) {
        return height >> mipLevel;
    }
}
