/*
 * Checks NativeImageDecoder against images written by TestGame.image. PNG pixels must come back as
 * exact ARGB and JPEG pixels within a tolerance, while bytes that are not an image, or no bytes at
 * all, must give null.
 */
package valnonia.reimaginedintro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

import valnonia.reimaginedintro.TestGame;

class NativeImageDecoderTest {

    @Test
    void decodesPngAndJpegAndRefusesOtherBytes() throws Exception {
        NativeImage png = NativeImageDecoder.decode(new ByteArrayInputStream(TestGame.image(7, 3, 0xFF1E90FF, "png")));
        assertEquals(7, png.getWidth());
        assertEquals(3, png.getHeight());
        // The far corner pixel catches any error in the row stride.
        assertEquals(0xFF1E90FF, png.getPixel(6, 2));

        NativeImage jpeg = NativeImageDecoder.decode(new ByteArrayInputStream(TestGame.image(16, 9, 0xFFC83232, "jpg")));
        assertEquals(16, jpeg.getWidth());
        int pixel = jpeg.getPixel(8, 4);
        assertEquals(0xFF, pixel >>> 24);
        // JPEG is lossy, so red and green need only be within 8 of the written values.
        assertTrue(Math.abs((pixel >> 16 & 0xFF) - 0xC8) < 8 && Math.abs((pixel >> 8 & 0xFF) - 0x32) < 8, Integer.toHexString(pixel));

        assertNull(NativeImageDecoder.decode(new ByteArrayInputStream("not an image".getBytes())));
        assertNull(NativeImageDecoder.decode(new ByteArrayInputStream(new byte[0])));
    }
}
