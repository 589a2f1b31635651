// Stand-in for the game's NativeImage (the game is not available here): the pixels live in a Java
// array as ARGB, and a closed image can no longer be read.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this(Format.RGBA, width, height, useCalloc);
    }

    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public Format format() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixel(int x, int y) {
        return allocated()[y * width + x];
    }

    public void setPixel(int x, int y, int argb) {
        allocated()[y * width + x] = argb;
    }

    /** Copies a width x height block to dest, mirrored on either axis if asked. */
    public void copyRect(NativeImage dest, int srcX, int srcY, int destX, int destY, int w, int h, boolean flipX, boolean flipY) {
        for (int dy = 0; dy < h; dy++) {
            for (int dx = 0; dx < w; dx++) {
                int sx = srcX + (flipX ? w - 1 - dx : dx);
                int sy = srcY + (flipY ? h - 1 - dy : dy);
                dest.setPixel(destX + dx, destY + dy, getPixel(sx, sy));
            }
        }
    }

    /** Scales the given block of this image to fill dest, nearest pixel. */
    public void resizeSubRectTo(int x, int y, int w, int h, NativeImage dest) {
        for (int dy = 0; dy < dest.height; dy++) {
            for (int dx = 0; dx < dest.width; dx++) {
                dest.setPixel(dx, dy, getPixel(x + dx * w / dest.width, y + dy * h / dest.height));
            }
        }
    }

    @Override
    public void close() {
        pixels = null;
    }

    private int[] allocated() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        return pixels;
    }

    public enum Format {
        RGBA
    }
}
