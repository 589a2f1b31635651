/*
 * Wraps LWJGL's STB image routines to inspect and re-encode intro frames. probeDimensions reads
 * only an image header to get its size, transcodeJpeg decodes an image to RGB, resizes it to the
 * target size of a VideoResolution and re-encodes it as JPEG in memory, and
 * downscaleNativeImageIfNeeded reduces an already loaded NativeImage the same way. Native buffers
 * are allocated outside the Java heap and freed in finally blocks, and the small output integers
 * come from a MemoryStack frame that try-with-resources pops.
 */
package valnonia.reimaginedintro.client.pack;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import valnonia.reimaginedintro.ReimaginedIntro;
import valnonia.reimaginedintro.client.config.VideoResolution;

import org.lwjgl.stb.STBIWriteCallback;
import org.lwjgl.stb.STBImage;
import org.lwjgl.stb.STBImageResize;
import org.lwjgl.stb.STBImageWrite;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public final class StbFrameTranscoder {
    private StbFrameTranscoder() {
    }

    /**
     * Returns {width, height}, or null for null, empty or unrecognized data.
     */
    public static int[] probeDimensions(byte[] encodedBytes) {
        if (encodedBytes == null || encodedBytes.length == 0) return null;
        ByteBuffer direct = null;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // STB needs a direct buffer, so the bytes are copied into off-heap memory that the
            // finally block frees.
            direct = MemoryUtil.memAlloc(encodedBytes.length);
            direct.put(encodedBytes).flip();
            IntBuffer x = stack.mallocInt(1);
            IntBuffer y = stack.mallocInt(1);
            IntBuffer comp = stack.mallocInt(1);
            if (!STBImage.stbi_info_from_memory(direct, x, y, comp)) {
                return null;
            }
            return new int[] { x.get(0), y.get(0) };
        } finally {
            if (direct != null) MemoryUtil.memFree(direct);
        }
    }

    /**
     * Returns the new JPEG bytes, or null if decoding, resizing or encoding fails; encodedBytes
     * must not be null because its length is read first.
     */
    public static byte[] transcodeJpeg(byte[] encodedBytes, VideoResolution resolution, int quality) {
        ByteBuffer inputBuf = null;
        ByteBuffer decoded = null;
        ByteBuffer resized = null;
        STBIWriteCallback callback = null;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            inputBuf = MemoryUtil.memAlloc(encodedBytes.length);
            inputBuf.put(encodedBytes).flip();

            IntBuffer wBuf = stack.mallocInt(1);
            IntBuffer hBuf = stack.mallocInt(1);
            IntBuffer compBuf = stack.mallocInt(1);
            // Asking for 3 channels forces RGB output without alpha, which is why every row stride
            // below is width * 3; a 1920x1080 frame decodes to 6,220,800 bytes.
            decoded = STBImage.stbi_load_from_memory(inputBuf, wBuf, hBuf, compBuf, 3);
            if (decoded == null) return null;

            int srcW = wBuf.get(0);
            int srcH = hBuf.get(0);
            int[] target = resolution.computeTargetDimensions(srcW, srcH);
            int dstW = target[0];
            int dstH = target[1];

            ByteBuffer bufferToEncode = decoded;
            // The image is resized only when the target size differs; otherwise the decoded pixels
            // are encoded directly.
            if (dstW != srcW || dstH != srcH) {
                // One byte per channel, for example 1280 * 720 * 3 = 2,764,800 bytes for a 720p
                // target.
                resized = MemoryUtil.memAlloc(dstW * dstH * 3);
                ByteBuffer out = STBImageResize.stbir_resize_uint8_srgb(
                        decoded, srcW, srcH, srcW * 3,
                        resized, dstW, dstH, dstW * 3,
                        3);
                if (out == null) return null;
                bufferToEncode = resized;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream(32768);
            // STB may call this several times while encoding; each native chunk is copied into the
            // heap stream so the result does not depend on STB's memory after the call.
            callback = new STBIWriteCallback() {
                @Override
                public void invoke(long context, long data, int size) {
                    ByteBuffer chunk = MemoryUtil.memByteBuffer(data, size);
                    byte[] copy = new byte[size];
                    chunk.get(copy);
                    baos.write(copy, 0, size);
                }
            };
            int ok = STBImageWrite.stbi_write_jpg_to_func(
                    callback, 0L, dstW, dstH, 3, bufferToEncode, quality);
            // A zero return or an empty stream both count as failure.
            if (ok == 0 || baos.size() == 0) return null;
            return baos.toByteArray();
        } finally {
            // The callback holds a native stub and must be freed; the decoded buffer was allocated
            // by STB and goes back through stbi_image_free, while the buffers from memAlloc go
            // through memFree.
            if (callback != null) callback.free();
            if (resized != null) MemoryUtil.memFree(resized);
            if (decoded != null) STBImage.stbi_image_free(decoded);
            if (inputBuf != null) MemoryUtil.memFree(inputBuf);
        }
    }

    /**
     * When no downscale is needed, src is returned as is; on success src is closed and a new image
     * is returned, so callers must keep only the returned image; on failure src is returned still
     * open.
     */
    public static NativeImage downscaleNativeImageIfNeeded(NativeImage src, VideoResolution resolution) {
        if (src == null || resolution == null || !resolution.needsDownscale(src.getHeight())) {
            return src;
        }
        int[] dims = resolution.computeTargetDimensions(src.getWidth(), src.getHeight());
        NativeImage dst = null;
        try {
            dst = new NativeImage(src.format(), dims[0], dims[1], false);
            // The full source rectangle is scaled into dst, which was sized from
            // computeTargetDimensions.
            src.resizeSubRectTo(0, 0, src.getWidth(), src.getHeight(), dst);
            src.close();
            return dst;
        } catch (Throwable t) {
            if (dst != null) dst.close();
            ReimaginedIntro.LOGGER.warn("Runtime NativeImage downscale failed, falling back to original dimensions", t);
            return src;
        }
    }
}
