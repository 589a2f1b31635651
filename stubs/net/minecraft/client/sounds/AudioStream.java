// Stand-in for Minecraft's AudioStream (the game is not available here).
package net.minecraft.client.sounds;

import java.io.Closeable;

public interface AudioStream extends Closeable {
}
