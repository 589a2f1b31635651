package valnonia.reimaginedintro.client;

import net.minecraft.client.renderer.texture.DynamicTexture;

/**
 * A dynamic texture sampled with linear filtering, so scaled frames and thumbnails look smooth.
 */
public class SmoothDynamicTexture extends DynamicTexture {
    public SmoothDynamicTexture(String label, int width, int height, boolean useCalloc) {
        super(label, width, height, useCalloc);
        setFilter(true, false);
    }
}
