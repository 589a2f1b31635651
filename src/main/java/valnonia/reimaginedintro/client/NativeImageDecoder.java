package valnonia.reimaginedintro.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Decodes PNG and JPEG bytes through STB into a NativeImage of ARGB pixels. Native buffers are
 * freed on every exit path.
 */
public final class NativeImageDecoder {
    private NativeImageDecoder() {
    }

    /**
     * Returns null when the bytes are not an image STB can read. The caller owns the image.
     */
    public static NativeImage decode(InputStream stream) throws IOException {
        byte[] bytes = stream.readAllBytes();
        if (bytes.length == 0) return null;
        ByteBuffer input = MemoryUtil.memAlloc(bytes.length);
        ByteBuffer rgba = null;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            input.put(bytes).flip();
            IntBuffer w = stack.mallocInt(1);
            IntBuffer h = stack.mallocInt(1);
            IntBuffer comp = stack.mallocInt(1);
            rgba = STBImage.stbi_load_from_memory(input, w, h, comp, 4);
            if (rgba == null) return null;
            int width = w.get(0);
            int height = h.get(0);
            NativeImage image = new NativeImage(width, height, false);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int i = (y * width + x) * 4;
                    int r = rgba.get(i) & 0xFF;
                    int g = rgba.get(i + 1) & 0xFF;
                    int b = rgba.get(i + 2) & 0xFF;
                    int a = rgba.get(i + 3) & 0xFF;
                    image.setPixel(x, y, (a << 24) | (r << 16) | (g << 8) | b);
                }
            }
            return image;
        } finally {
            if (rgba != null) STBImage.stbi_image_free(rgba);
            MemoryUtil.memFree(input);
        }
    }
}
