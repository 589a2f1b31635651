// Stand-in for Minecraft's client (the game is not available here): the screen holder, options,
// font, sound and texture managers. The thread that first asks for the instance is the client
// thread; execute() runs a task at once, one task at a time, so no caller waiting on it can
// deadlock.
package net.minecraft.client;

import java.util.concurrent.Executor;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft implements Executor {
    private static Minecraft instance;

    public final Gui gui = new Gui(this);
    public final Options options = new Options();
    public final Font font = new Font();
    private final Thread clientThread = Thread.currentThread();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ResourceManager() { };
    private final int windowWidth = 854;
    private final int windowHeight = 480;

    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public int getWindowWidth() {
        return windowWidth;
    }

    public int getWindowHeight() {
        return windowHeight;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == clientThread;
    }

    @Override
    public synchronized void execute(Runnable task) {
        task.run();
    }
}
