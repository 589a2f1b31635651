/*
 * Keeps a class-wide registry of intro packs keyed by id, with the built-in default first and then
 * each folder or .zip found in the game's "intros" directory. init and reloadPacks rebuild that
 * registry and pick the active pack from the config's selectedPack, falling back to the default
 * and saving it. Whenever the active pack changes, prepareActivePackCacheIfNeeded brings the video
 * FPS and resolution settings in line with the new pack and may start building a resized frame
 * cache. The public methods that touch the registry or active pack are synchronized on the class.
 * uninstallPack deletes a pack's files only inside the intros directory and then reloads the
 * registry.
 */
package valnonia.reimaginedintro.client.pack;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.CubeMapTexture;
import net.minecraft.client.renderer.texture.TextureContents;
import net.minecraft.resources.Identifier;

import valnonia.reimaginedintro.ReimaginedIntro;
import valnonia.reimaginedintro.client.FrameStreamer;
import valnonia.reimaginedintro.client.PanoramaOverlayManager;
import valnonia.reimaginedintro.client.config.ModConfig;
import valnonia.reimaginedintro.client.config.VideoFps;
import valnonia.reimaginedintro.client.config.VideoResolution;
import valnonia.reimaginedintro.platform.Services;

public class IntroPackManager {
    /**
     * Insertion order is kept, so the default pack is listed first and discovered packs follow in
     * the order listFiles returned them.
     */
    private static final Map<String, IntroPack> availablePacks = new LinkedHashMap<>();
    /**
     * Null only before the first reload; reloadPacks always assigns a pack, and setActivePack
     * replaces null with DEFAULT_PACK.
     */
    private static IntroPack activePack;
    /**
     * One shared instance that the manager never closes: reloadPacks skips it when closing packs,
     * and canUninstall rejects it.
     */
    private static final DefaultIntroPack DEFAULT_PACK = new DefaultIntroPack();
    /**
     * Set only after reloadPacks has finished; getAvailablePacks and getPack call init lazily when
     * it is false.
     */
    private static boolean initialized = false;

    public static Path getIntrosDir() {
        return Services.PLATFORM.getGameDir().resolve("intros");
    }

    public static synchronized void init() {
        if (initialized) return;
        reloadPacks();
        initialized = true;
    }

    public static synchronized void reloadPacks() {
        // Close existing packs
        for (IntroPack pack : availablePacks.values()) {
            if (pack != DEFAULT_PACK) {
                // A failing close is ignored so that one bad pack cannot stop the reload.
                try { pack.close(); } catch (Exception ignored) {}
            }
        }
        availablePacks.clear();

        // Add default built-in pack
        availablePacks.put(DEFAULT_PACK.getId(), DEFAULT_PACK);

        Path dir = getIntrosDir();
        try {
            // A failure here is only logged; if the directory is missing, listFiles below returns
            // null and only the default pack stays registered.
            Files.createDirectories(dir);
        } catch (IOException e) {
            ReimaginedIntro.LOGGER.error("Failed to create intros directory at " + dir, e);
        }

        File[] files = dir.toFile().listFiles();
        if (files != null) {
            for (File file : files) {
                try {
                    IntroPack pack = null;
                    // Every subdirectory is treated as a pack, but plain files only when the name
                    // ends in ".zip" in any letter case; all other files are skipped.
                    if (file.isDirectory()) {
                        pack = new DirectoryIntroPack(file);
                    } else if (file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) {
                        pack = new ZipIntroPack(file);
                    }
                    if (pack != null) {
                        String id = pack.getId();
                        // Avoid duplicates
                        if (availablePacks.containsKey(id)) {
                             ReimaginedIntro.LOGGER.warn("Duplicate intro pack id: " + id + " from " + file.getName());
                             // A later pack with an id already taken is stored under that id plus
                             // "_" and the current milliseconds, but its own getId still returns
                             // the unsuffixed id.
                             id = id + "_" + System.currentTimeMillis();
                        }
                        availablePacks.put(id, pack);
                        ReimaginedIntro.LOGGER.info("Discovered intro pack: " + pack.getName() + " (" + id + ")");
                    }
                } catch (Exception e) {
                    // Each file is loaded in its own try, so a corrupt zip or broken folder is
                    // logged and skipped while the others still load.
                    ReimaginedIntro.LOGGER.error("Failed to load intro pack from " + file.getName(), e);
                }
            }
        }

        // Set active pack from config or default to built-in pack
        String desiredId = ModConfig.get().selectedPack;
        // An unknown or null selection falls back to the default and is written back, so a
        // selection pointing to a removed pack is replaced in the saved config.
        if (desiredId != null && availablePacks.containsKey(desiredId)) {
            activePack = availablePacks.get(desiredId);
        } else {
            activePack = DEFAULT_PACK;
            ModConfig.get().selectedPack = DEFAULT_PACK.getId();
            ModConfig.save();
        }
        ReimaginedIntro.LOGGER.info("Active intro pack set to: " + activePack.getName() + " (" + activePack.getId() + ")");
        // Runs on every reload, including the reloads done by uninstallPack.
        prepareActivePackCacheIfNeeded();
    }

    private static void prepareActivePackCacheIfNeeded() {
        if (activePack == null) return;

        boolean configChanged = false;

        // A pack counts as having frames if its intro or loop has at least one frame.
        boolean hasFrames = (activePack.hasIntro() && activePack.getIntroFrameCount() > 0)
                || (activePack.hasLoop() && activePack.getLoopFrameCount() > 0);
        VideoFps fpsSetting = ModConfig.get().getVideoFps();
        if (fpsSetting != VideoFps.ORIGINAL) {
            // With no frames, any FPS setting other than Original is reset to Original; otherwise
            // the setting is clamped against the pack's FPS, which is 30 when there is no
            // manifest.
            VideoFps clampedFps = hasFrames ? fpsSetting.clampToSourceFps(activePack.getFps()) : VideoFps.ORIGINAL;
            if (clampedFps != fpsSetting) {
                ReimaginedIntro.LOGGER.info("Pack {} does not exceed {}; resetting video FPS to Original",
                        activePack.getId(), fpsSetting.getLabel());
                ModConfig.get().setVideoFps(clampedFps);
                configChanged = true;
            }
        }

        VideoResolution resolution = ModConfig.get().getVideoResolution();
        if (resolution != VideoResolution.ORIGINAL) {
            VideoResolution clamped = FrameCacheManager.clampResolutionForPack(activePack, resolution);
            if (clamped != resolution) {
                ReimaginedIntro.LOGGER.info("Pack {} does not exceed {}; resetting video resolution to Original",
                        activePack.getId(), resolution.getLabel());
                ModConfig.get().setVideoResolution(clamped);
                // The local variable is updated so the cache below is prepared only for the
                // clamped resolution.
                resolution = clamped;
                configChanged = true;
            }

            // No cache is built when the resolution is, or has just been reset to, Original.
            if (resolution != VideoResolution.ORIGINAL) {
                FrameCacheManager.prepareCacheAsync(activePack, resolution, null);
            }
        }

        // Both settings are saved together once, and only if either one changed.
        if (configChanged) {
            ModConfig.save();
        }
    }

    public static synchronized IntroPack getActivePack() {
        if (activePack == null) init();
        return activePack;
    }

    public static synchronized void setActivePack(IntroPack pack) {
        if (pack == null) pack = DEFAULT_PACK;
        // Compared by identity, so choosing the pack that is already active neither cleans up nor
        // saves the config.
        if (activePack == pack) return;
        
        // Clean up playback state before switching
        FrameStreamer.cleanup();
        PanoramaOverlayManager.cleanup();

        activePack = pack;
        // The selection is saved by id, so on the next reload it refers to whichever pack is
        // registered under that id.
        ModConfig.get().selectedPack = pack.getId();
        ModConfig.save();
        ReimaginedIntro.LOGGER.info("Selected active intro pack: " + pack.getName() + " (" + pack.getId() + ")");

        // Reload cubemap panorama textures to reflect new pack
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc != null && mc.getResourceManager() != null) {
                // Vanilla panorama cubemap texture
                Identifier panoId = Identifier.withDefaultNamespace("textures/gui/title/background/panorama");
                AbstractTexture tex = mc.getTextureManager().getTexture(panoId);
                if (tex instanceof CubeMapTexture cubeTex) {
                    TextureContents c = cubeTex.loadContents(mc.getResourceManager());
                    cubeTex.apply(c);
                }
            }
        } catch (Throwable t) {
            ReimaginedIntro.LOGGER.error("Failed to reload cubemap texture for pack: " + pack.getName(), t);
        }
        prepareActivePackCacheIfNeeded();
    }

    public static synchronized List<IntroPack> getAvailablePacks() {
        if (!initialized) init();
        // Returns a copy, so callers can iterate it while a reload changes the registry.
        return new ArrayList<>(availablePacks.values());
    }

    public static synchronized IntroPack getPack(String id) {
        if (!initialized) init();
        // Returns null for an id that is not registered.
        return availablePacks.get(id);
    }

    /**
     * Returns true if this pack can be deleted from disk (any pack except the built-in default and the reserved id).
     */
    public static boolean canUninstall(IntroPack pack) {
        // Not synchronized because it only inspects the given pack; it also rejects any pack whose
        // id is the reserved "mojang_reimagined".
        return pack != null
            && !(pack instanceof DefaultIntroPack)
            && !"mojang_reimagined".equals(pack.getId());
    }

    /**
     * Deletes the backing file/directory for the pack under {@link #getIntrosDir()} and refreshes the registry.
     */
    public static synchronized boolean uninstallPack(IntroPack pack) {
        if (!canUninstall(pack)) return false;

        Path target = null;
        // Only zip and folder packs have a disk location; any other pack type makes the method
        // return false.
        if (pack instanceof ZipIntroPack zipPack && zipPack.getZipFile() != null) {
            target = zipPack.getZipFile().toPath();
        } else if (pack instanceof DirectoryIntroPack dirPack) {
            target = dirPack.getRootDir();
        }
        if (target == null) return false;

        Path introsRoot = getIntrosDir().toAbsolutePath().normalize();
        Path normalizedTarget = target.toAbsolutePath().normalize();
        // Both paths are made absolute and normalized so ".." parts cannot escape the check;
        // startsWith compares whole path elements, and the intros folder itself is never a valid
        // target.
        if (!normalizedTarget.startsWith(introsRoot) || normalizedTarget.equals(introsRoot)) {
            ReimaginedIntro.LOGGER.warn("Refusing to delete pack path outside intros directory: {}", normalizedTarget);
            return false;
        }

        // The pack is matched by identity or by id; switching to the default first also saves that
        // choice and starts its cache check.
        if (activePack == pack || (activePack != null && activePack.getId().equals(pack.getId()))) {
            setActivePack(DEFAULT_PACK);
        }

        // The pack is unregistered and closed before deletion so its zip handle is released before
        // the file is removed.
        availablePacks.remove(pack.getId());
        try {
            pack.close();
        } catch (Exception ignored) {
        }

        try {
            if (Files.isDirectory(normalizedTarget)) {
                try (Stream<Path> walk = Files.walk(normalizedTarget)) {
                    // Reverse order puts children before their parents, so each directory is empty
                    // when it is deleted; the IOException is wrapped so it can leave the lambda
                    // and reach the catch below.
                    walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (IOException ex) {
                            throw new UncheckedIOException(ex);
                        }
                    });
                }
            } else {
                Files.deleteIfExists(normalizedTarget);
            }
            // The cached frames for this id are dropped only after the files were removed.
            FrameCacheManager.invalidatePackCache(pack.getId());
            ReimaginedIntro.LOGGER.info("Uninstalled intro pack '{}' ({})", pack.getName(), normalizedTarget.getFileName());
            reloadPacks();
            return true;
        } catch (Exception e) {
            ReimaginedIntro.LOGGER.error("Failed to uninstall intro pack: " + normalizedTarget, e);
            // The registry is rebuilt after a failure too, so it matches whatever is left on disk
            // after a partial delete.
            reloadPacks();
            return false;
        }
    }
}
