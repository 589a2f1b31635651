// Stand-in for Minecraft's CubeMapTexture (the game is not available here): the title panorama.
// The game's own faces are not here, so loading them fails; CubeMapTextureMixin supplies a pack's.
package net.minecraft.client.renderer.texture;

import java.io.FileNotFoundException;
import java.io.IOException;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public class CubeMapTexture extends ReloadableTexture {
    public CubeMapTexture(Identifier resourceId) {
        super(resourceId);
    }

    @Override
    public TextureContents loadContents(ResourceManager resourceManager) throws IOException {
        throw new FileNotFoundException(resourceId() + " (the game's resources are not in the stand-in)");
    }
}
