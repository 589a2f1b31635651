// Stand-in for Minecraft's ReloadableTexture (the game is not available here): a texture loaded
// from the game's resources.
package net.minecraft.client.renderer.texture;

import java.io.IOException;

import com.mojang.blaze3d.textures.GpuTexture;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public abstract class ReloadableTexture extends AbstractTexture {
    private final Identifier resourceId;

    protected ReloadableTexture(Identifier resourceId) {
        this.resourceId = resourceId;
    }

    public Identifier resourceId() {
        return resourceId;
    }

    public abstract TextureContents loadContents(ResourceManager resourceManager) throws IOException;

    public void apply(TextureContents contents) {
        texture = new GpuTexture(contents.image().getWidth(), contents.image().getHeight());
        contents.image().close();
    }
}
