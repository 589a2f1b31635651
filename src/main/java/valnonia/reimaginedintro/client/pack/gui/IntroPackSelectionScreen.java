package valnonia.reimaginedintro.client.pack.gui;

import com.mojang.blaze3d.Blaze3D;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import valnonia.reimaginedintro.ReimaginedIntro;
import valnonia.reimaginedintro.client.IntroManager;
import valnonia.reimaginedintro.client.IntroScreen;
import valnonia.reimaginedintro.client.NativeImageDecoder;
import valnonia.reimaginedintro.client.SmoothDynamicTexture;
import valnonia.reimaginedintro.client.config.ModConfigScreen;
import valnonia.reimaginedintro.client.pack.IntroPack;
import valnonia.reimaginedintro.client.pack.IntroPackManager;
import valnonia.reimaginedintro.client.pack.online.OnlinePackRepository;
import valnonia.reimaginedintro.client.pack.online.RemoteIntroPack;

public class IntroPackSelectionScreen extends Screen {
    private final Screen parent;
    private IntroPackList packList;

    /**
     * Two top-level modes the screen can display. Only one of them is
     * "active" at a time; the list, search filter and context action button
     * all follow the active tab.
     */
    public enum Tab { INSTALLED, BROWSE_ONLINE }
    private Tab activeTab = Tab.INSTALLED;

    // Top-bar controls.
    private Button installedTabButton;
    private Button browseTabButton;
    private EditBox searchBox;
    /** Context-sensitive button: "Open Folder" on Installed, "+ URL" on Browse Online. */
    private Button contextActionButton;
    private Button refreshButton;

    // Bottom buttons.
    private Button optionsButton;
    private Button doneButton;

    // Cache of local-pack thumbnails (keyed by pack id, values are registered Identifiers).
    private final java.util.Map<String, Identifier> packThumbnails = new java.util.HashMap<>();

    // Cache of remote (catalog) thumbnails, keyed by remote pack id
    private final java.util.Map<String, Identifier> remoteThumbnails = new java.util.HashMap<>();
    private final java.util.Set<String> remoteThumbRequested = new java.util.HashSet<>();

    // Backing DynamicTextures kept around so we can close/dispose when the screen closes.
    private final java.util.Map<String, DynamicTexture> dynamicTextures = new java.util.HashMap<>();

    // Guards background async callbacks after the screen has been closed.
    private boolean screenClosed = false;

    // Key currently tracked for a direct URL install via the "+ URL" context button (null if none).
    private String directDownloadKey = null;
    // Timestamp when the direct download completed (to auto-clear after a few seconds).
    private long directDownloadCompletedAt = 0;
    
    public IntroPackSelectionScreen(Screen parent) {
        this(parent, Tab.INSTALLED);
    }

    public IntroPackSelectionScreen(Screen parent, Tab initialTab) {
        super(Component.literal("Intro Packs"));
        this.parent = parent;
        // Fall back to the default tab when none is given.
        this.activeTab = (initialTab != null) ? initialTab : Tab.INSTALLED;
    }

    /** Convenience: opens the screen with the browse-online tab pre-selected. */
    public static IntroPackSelectionScreen marketplace(Screen parent) {
        return new IntroPackSelectionScreen(parent, Tab.BROWSE_ONLINE);
    }

    @Override
    protected void init() {
        // removed() runs whenever another screen replaces this one, including the child screens
        // opened below that return here, so the flag is reset and the thumbnails that removed()
        // closed are loaded again.
        screenClosed = false;
        loadThumbnails();

        // Header row: tabs on the left, search + context-action + refresh on
        // the right. Total width is capped at 560.
        final int HEADER_Y = 8;

        // Reserve enough vertical space for the bottom button row so the
        // pack list never overlaps it.
        int listBottom = height - 34;
        int listTop = HEADER_Y + 24;
        int listHeight = listBottom - listTop;
        packList = addRenderableWidget(new IntroPackList(this, minecraft, width, listHeight, listTop, 142));

        int totalHeaderW = Math.min(560, width - 20);
        int headerStartX = (width - totalHeaderW) / 2;

        int installedW = 64;
        int browseW = 60;
        int actionW = 78;
        int refreshW = 24;
        int spacing = 4;
        // With the widths above, reservedW is 64+4+60+4+4+78+4+24 = 242. At the full 560 width
        // this leaves 318 for the search box.
        int reservedW = installedW + spacing + browseW + spacing
                      + spacing + actionW + spacing + refreshW;
        // The search box is never narrower than 80, so a window narrower than about 342 pushes the
        // buttons to its right past the header width.
        int searchW = Math.max(80, totalHeaderW - reservedW);

        int curX = headerStartX;

        installedTabButton = Button.builder(Component.literal("Installed"), b -> switchTab(Tab.INSTALLED))
                .bounds(curX, HEADER_Y, installedW, 20).build();
        addRenderableWidget(installedTabButton);
        curX += installedW + spacing;

        browseTabButton = Button.builder(Component.literal("Online"), b -> switchTab(Tab.BROWSE_ONLINE))
                .bounds(curX, HEADER_Y, browseW, 20)
                .tooltip(Tooltip.create(Component.literal("Browse & download intro packs from GitHub")))
                .build();
        addRenderableWidget(browseTabButton);
        curX += browseW + spacing;

        // Preserve previously-typed query when re-initing (resize, settings toggle, etc.).
        String prevSearch = (searchBox != null) ? searchBox.getValue() : "";
        searchBox = new EditBox(font, curX, HEADER_Y, searchW, 20, Component.literal("Search"));
        searchBox.setHint(Component.literal("Search intros...").withStyle(ChatFormatting.GRAY));
        // The value is set before the responder is attached, so restoring the query does not
        // filter the list early; refreshList at the end of init applies it.
        searchBox.setValue(prevSearch);
        searchBox.setResponder(this::onSearchChanged);
        addRenderableWidget(searchBox);
        curX += searchW + spacing;

        contextActionButton = Button.builder(Component.literal("Open Folder"), b -> onContextActionPressed())
                .bounds(curX, HEADER_Y, actionW, 20).build();
        addRenderableWidget(contextActionButton);
        curX += actionW + spacing;

        refreshButton = Button.builder(Component.literal("\uD83D\uDDD8"), b -> onRefreshPressed())
                .bounds(curX, HEADER_Y, refreshW, 20).build();
        addRenderableWidget(refreshButton);

        // Bottom row: centered "Options... | Done".
        final int BTN_Y = height - 28;
        // The two 100-wide buttons plus a 10 gap span 210, so starting 105 left of centre centres
        // them. At width 400 they sit at 95 and 205.
        int bottomStartX = width / 2 - 105;

        optionsButton = Button.builder(
                Component.literal("Options..."),
                b -> Minecraft.getInstance().gui.setScreen(new ModConfigScreen(this)))
            .bounds(bottomStartX, BTN_Y, 100, 20).build();
        addRenderableWidget(optionsButton);

        doneButton = Button.builder(CommonComponents.GUI_DONE, b -> onClose())
            .bounds(bottomStartX + 110, BTN_Y, 100, 20).build();
        addRenderableWidget(doneButton);

        // The header must reflect the active tab before refreshList, which picks its data source
        // from activeTab.
        updateHeaderState();
        refreshList();

        // The catalog is fetched automatically only the first time; after that the refresh button
        // forces a fetch.
        if (activeTab == Tab.BROWSE_ONLINE && !OnlinePackRepository.hasLoadedCatalogOnce()) {
            fetchOnlineCatalog(false);
        }
    }

    // --- Tab / context-button state --------------------------------------------------------

    private void switchTab(Tab tab) {
        // Clicking the current tab does nothing, so it cannot trigger a second fetch.
        if (activeTab == tab) return;
        activeTab = tab;
        updateHeaderState();
        refreshList();
        if (tab == Tab.BROWSE_ONLINE && !OnlinePackRepository.hasLoadedCatalogOnce()) {
            fetchOnlineCatalog(false);
        }
    }

    private void updateHeaderState() {
        boolean isInstalled = activeTab == Tab.INSTALLED;

        if (installedTabButton != null) {
            // The current tab's button is disabled so it cannot be clicked again.
            installedTabButton.active = !isInstalled; // disabled-look for current tab
            installedTabButton.setMessage(Component.literal(isInstalled ? "§lInstalled" : "Installed"));
        }
        if (browseTabButton != null) {
            browseTabButton.active = isInstalled;
            browseTabButton.setMessage(Component.literal(!isInstalled ? "§lOnline" : "Online"));
        }
        if (contextActionButton != null) {
            if (isInstalled) {
                contextActionButton.setMessage(Component.literal("Open Folder"));
                contextActionButton.setTooltip(Tooltip.create(
                        Component.literal("Open .minecraft/intros/ in file explorer")));
            } else {
                contextActionButton.setMessage(Component.literal("+ URL"));
                contextActionButton.setTooltip(Tooltip.create(
                        Component.literal("Download a pack .zip directly from an internet URL")));
            }
        }
        if (refreshButton != null) {
            refreshButton.setTooltip(Tooltip.create(Component.literal(isInstalled
                    ? "Re-scan intros directory"
                    : "Refresh online pack catalog from GitHub")));
        }
    }

    private void onContextActionPressed() {
        if (activeTab == Tab.INSTALLED) openIntrosFolder();
        else Minecraft.getInstance().gui.setScreen(new InstallFromUrlScreen(this));
    }

    private void onRefreshPressed() {
        if (activeTab == Tab.INSTALLED) refreshPacks();
        else fetchOnlineCatalog(true);
    }

    // --- Online catalog plumbing ----------------------------------------------------------

    private void fetchOnlineCatalog(boolean forceRefresh) {
        // The callback may come from a background thread, so the list is rebuilt on the client
        // thread, and only if the user is still on the Online tab.
        OnlinePackRepository.fetchCatalogAsync(forceRefresh, () -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc != null) {
                mc.execute(() -> {
                    if (!screenClosed && activeTab == Tab.BROWSE_ONLINE) {
                        refreshList();
                    }
                });
            }
        });
    }

    /**
     * Returns the registered texture id for a local pack's stored thumbnail (if any).
     * Returns null if the pack has no thumbnail or the cache hasn't loaded it yet.
     */
    public Identifier getThumbnailId(String packId) {
        return packThumbnails.get(packId);
    }

    /**
     * Returns (lazily fetching) the texture id for a remote pack's thumbnail.
     * Returns null until the bytes have been downloaded and decoded.
     */
    public Identifier getRemoteThumbnailId(RemoteIntroPack pack) {
        if (pack == null) return null;
        String packId = pack.getId();

        Identifier existing = remoteThumbnails.get(packId);
        if (existing != null) return existing;

        // If the pack is installed locally we may already have its thumbnail in
        // the local cache — reuse it instead of hitting the network.
        Identifier localThumb = packThumbnails.get(packId);
        // An installed pack reuses its local thumbnail instead of downloading it.
        if (localThumb != null) return localThumb;

        String url = pack.getThumbnailUrl();
        // A pack id stays in the request set even if the download or decode fails, so a missing
        // thumbnail is not retried on every frame, only after the screen reopens.
        if (url == null || url.isEmpty() || remoteThumbRequested.contains(packId)) return null;
        remoteThumbRequested.add(packId);

        OnlinePackRepository.downloadThumbnailAsync(url).thenAccept(bytes -> {
            if (bytes == null || bytes.length == 0 || screenClosed) return;
            try (java.io.InputStream is = new java.io.ByteArrayInputStream(bytes)) {
                // Decoding runs on the download callback thread; only texture creation and
                // registration are handed to the client thread below.
                com.mojang.blaze3d.platform.NativeImage img = NativeImageDecoder.decode(is);
                if (img == null) return;
                Minecraft mc = Minecraft.getInstance();
                if (mc == null) { img.close(); return; }
                mc.execute(() -> {
                    // The decoded image is closed on every path where it is not handed to a
                    // texture.
                    if (screenClosed) { img.close(); return; }
                    // Identifier paths are lowercase, and characters other than letters, digits,
                    // '_', '.' and '-' become '_'.
                    String cleanId = packId.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
                    // Replace any prior texture for this pack so we don't leak handles.
                    String texKey = "remote_" + cleanId;
                    DynamicTexture prev = dynamicTextures.remove(texKey);
                    if (prev != null) prev.close();
                    Identifier texId = ReimaginedIntro.id("thumb_remote_" + cleanId);
                    SmoothDynamicTexture tex = new SmoothDynamicTexture("thumb_remote_" + cleanId,
                            img.getWidth(), img.getHeight(), false);
                    tex.setPixels(img);
                    tex.upload();
                    mc.getTextureManager().register(texId, tex);
                    remoteThumbnails.put(packId, texId);
                    // Every registered texture must also be stored here, because removed() closes
                    // only what this map holds.
                    dynamicTextures.put(texKey, tex);
                });
            } catch (Exception e) {
                ReimaginedIntro.LOGGER.debug("Failed to decode remote thumbnail for {}: {}", packId, e.getMessage());
            }
        });
        // The row draws without a thumbnail until a later frame finds the id in remoteThumbnails.
        return null; // Will show up on a future frame
    }

    private void loadThumbnails() {
        for (IntroPack pack : IntroPackManager.getAvailablePacks()) {
            // Packs that are already cached are skipped, so a thumbnail changed on disk is only
            // picked up after removed() clears the cache.
            if (packThumbnails.containsKey(pack.getId())) continue;
            
            loadThumbnailForPack(pack);
        }
    }

    private void loadThumbnailForPack(IntroPack pack) {
        try (java.io.InputStream stream = pack.openThumbnail()) {
            if (stream != null) {
                com.mojang.blaze3d.platform.NativeImage img = NativeImageDecoder.decode(stream);
                if (img != null) {
                    // Identifier paths are lowercase, and characters other than letters, digits,
                    // '_', '.' and '-' become '_'.
                    String cleanId = pack.getId().toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
                    // Replace any previous texture for this pack before registering the new one.
                    DynamicTexture old = dynamicTextures.remove(pack.getId());
                    if (old != null) old.close();
                    Identifier texId = ReimaginedIntro.id("thumb_" + cleanId);
                    SmoothDynamicTexture tex = new SmoothDynamicTexture(
                            "thumb_" + cleanId, img.getWidth(), img.getHeight(), false);
                    tex.setPixels(img);
                    tex.upload();
                    Minecraft.getInstance().getTextureManager().register(texId, tex);
                    packThumbnails.put(pack.getId(), texId);
                    dynamicTextures.put(pack.getId(), tex);
                }
            }
        } catch (Exception e) {
            // A failed thumbnail is only logged; the pack then shows no thumbnail.
            ReimaginedIntro.LOGGER.error("Failed to load thumbnail for intro pack: " + pack.getId(), e);
        }
    }

    /**
     * Marks this intro pack as active.
     */
    public void selectPack(IntroPack pack) {
        IntroPackManager.setActivePack(pack);
    }

    /**
     * Marks the pack as active and jumps straight into a one-time intro preview.
     */
    public void previewPack(IntroPack pack) {
        // A pack without an intro cannot be previewed and stays unselected.
        if (!pack.hasIntro()) {
            return;
        }
        IntroPackManager.setActivePack(pack);
        // The return screen and replay reset must be set before IntroScreen opens.
        IntroManager.setReturnScreen(this);
        IntroManager.resetForReplay();
        Minecraft.getInstance().gui.setScreen(new IntroScreen(this));
    }

    /** Opens a confirmation modal, then deletes the pack from disk if confirmed. */
    public void confirmUninstallPack(IntroPack pack) {
        if (!IntroPackManager.canUninstall(pack)) return;

        final Minecraft mc = Minecraft.getInstance();
        mc.gui.setScreen(new ConfirmScreen(
            confirmed -> {
                if (confirmed) {
                    // Capture the id before uninstalling; cached textures and
                    // download state are keyed by it.
                    final String packId = pack.getId();
                    if (IntroPackManager.uninstallPack(pack)) {
                        // Dispose thumbnail texture
                        DynamicTexture oldTex = dynamicTextures.remove(packId);
                        if (oldTex != null) oldTex.close();
                        packThumbnails.remove(packId);
                        OnlinePackRepository.clearDownloadState(packId);
                        // Only packs missing from the cache are loaded, so this reload is cheap.
                        loadThumbnails();
                        refreshList();
                    }
                }
                // This screen is reopened whether the user confirms or cancels, and that runs init
                // again.
                mc.gui.setScreen(IntroPackSelectionScreen.this);
            },
            Component.literal("Uninstall \"" + pack.getName() + "\"?"),
            Component.literal("This will permanently delete this intro pack from your intros folder."),
            Component.literal("§cUninstall"),
            CommonComponents.GUI_CANCEL
        ));
    }

    /**
     * Starts (or retries) a background download of the given remote pack. The
     * callback is marshalled back to the client thread so the screen can update.
     */
    public void downloadRemotePack(RemoteIntroPack pack) {
        // Clear any earlier failure so the download is attempted again.
        OnlinePackRepository.clearFailedState(pack.getId());

        OnlinePackRepository.downloadPackAsync(pack, () -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc != null) {
                mc.execute(() -> {
                    if (screenClosed) return;
                    // If the pack is now installed, load its local thumbnail.
                    IntroPack updated = IntroPackManager.getPack(pack.getId());
                    // The thumbnail is loaded only once the pack is actually installed and not
                    // already cached.
                    if (updated != null && !packThumbnails.containsKey(updated.getId())) {
                        loadThumbnailForPack(updated);
                    }
                });
            }
        });
    }

    /**
     * "Install from URL..." — kick off a one-off background download. Once
     * installed, the pack becomes visible on the Installed tab.
     */
    public void startDirectUrlDownload(String url) {
        // The same URL always gives the same key; for example a hash code of 255 gives "url_ff"
        // and a negative one gives eight hex digits. Only one direct download is tracked at a
        // time, so starting another one hides the status of the previous one.
        final String key = "url_" + Integer.toHexString(url.hashCode());
        directDownloadKey = key;
        // Reset so the auto-clear timer cannot fire from an earlier completed download.
        directDownloadCompletedAt = 0L;
        OnlinePackRepository.clearFailedState(key);
        OnlinePackRepository.downloadFromDirectUrlAsync(url, () -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc != null) mc.execute(() -> {
                if (screenClosed) return;
                OnlinePackRepository.DownloadProgress p = OnlinePackRepository.getDownloadProgress(key);
                // Only a completed download reloads the packs; a failure is reported by the status
                // line in extractRenderState.
                if (p != null && p.status == OnlinePackRepository.Status.COMPLETED) {
                    directDownloadCompletedAt = System.currentTimeMillis();
                    // A new pack may have been pulled in — refresh local cache so
                    // it shows on the Installed tab.
                    loadThumbnails();
                    refreshList();
                }
            });
        });
    }

    private void openIntrosFolder() {
        try {
            Path dir = IntroPackManager.getIntrosDir();
            // The folder is created first so that opening it works before any pack is installed.
            java.nio.file.Files.createDirectories(dir);
            Blaze3D.openPath(dir);
        } catch (Exception e) {
            ReimaginedIntro.LOGGER.error("Failed to open intros directory", e);
        }
    }

    /** Re-scans the intros directory and updates the UI. */
    public void refreshPacks() {
        IntroPackManager.reloadPacks();
        loadThumbnails();
        refreshList();
    }

    /** Re-applies the active search filter against the current data source. */
    public void refreshList() {
        String query = (searchBox != null) ? searchBox.getValue() : "";
        onSearchChanged(query);
    }

    /**
     * Filters the visible list rows based on a user-typed query. Matches case-
     * insensitively against name, id, author and description.
     */
    private void onSearchChanged(String query) {
        // Lowercasing uses Locale.ROOT so matching does not depend on the user's locale. An empty
        // or blank query matches every pack.
        String q = (query == null) ? "" : query.trim().toLowerCase(java.util.Locale.ROOT);
        // The responder can run before init has created the list.
        if (packList == null) return;

        if (activeTab == Tab.INSTALLED) {
            java.util.List<IntroPack> filtered = new java.util.ArrayList<>();
            for (IntroPack pack : IntroPackManager.getAvailablePacks()) {
                if (q.isEmpty()
                        || pack.getName().toLowerCase(java.util.Locale.ROOT).contains(q)
                        || pack.getId().toLowerCase(java.util.Locale.ROOT).contains(q)
                        || pack.getManifest().getAuthor().toLowerCase(java.util.Locale.ROOT).contains(q)
                        || pack.getManifest().getDescription().toLowerCase(java.util.Locale.ROOT).contains(q)) {
                    filtered.add(pack);
                }
            }
            packList.setEntries(filtered);
        } else {
            java.util.List<RemoteIntroPack> filtered = new java.util.ArrayList<>();
            for (RemoteIntroPack pack : OnlinePackRepository.getCachedCatalog()) {
                if (q.isEmpty()
                        || pack.getName().toLowerCase(java.util.Locale.ROOT).contains(q)
                        || pack.getId().toLowerCase(java.util.Locale.ROOT).contains(q)
                        || pack.getAuthor().toLowerCase(java.util.Locale.ROOT).contains(q)
                        || pack.getDescription().toLowerCase(java.util.Locale.ROOT).contains(q)) {
                    filtered.add(pack);
                }
            }
            packList.setRemoteEntries(filtered);
        }
    }

    /** Copies dropped ZIP packs and folders into the external intros directory. */
    public void onFilesDrop(java.util.List<Path> paths) {
        if (paths == null || paths.isEmpty()) {
            return;
        }

        Path introsDir = IntroPackManager.getIntrosDir();
        boolean imported = false;

        for (Path path : paths) {
            try {
                String name = path.getFileName().toString();
                // Only .zip files and directories are imported; other dropped files are ignored,
                // and an existing zip with the same name is overwritten.
                if (name.toLowerCase(java.util.Locale.ROOT).endsWith(".zip")) {
                    Files.createDirectories(introsDir);
                    Files.copy(path, introsDir.resolve(name),
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    imported = true;
                } else if (Files.isDirectory(path)) {
                    Files.createDirectories(introsDir);
                    // Copying merges into an existing directory of the same name and overwrites
                    // files that clash.
                    copyDirectory(path, introsDir.resolve(name));
                    imported = true;
                }
            } catch (Exception e) {
                ReimaginedIntro.LOGGER.error("Failed to copy dropped intro pack: " + path, e);
            }
        }

        // The pack list is reloaded only if at least one item was copied.
        if (imported) {
            refreshPacks();
        }
    }

    private static void copyDirectory(Path source, Path target) throws Exception {
        // Files.walk visits a directory before its contents, so each target directory exists
        // before its files are copied. The try-with-resources closes the walk.
        try (java.util.stream.Stream<Path> stream = Files.walk(source)) {
            stream.forEach(p -> {
                try {
                    Path dest = target.resolve(source.relativize(p));
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(dest);
                    } else {
                        Files.copy(p, dest, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (Exception e) {
                    // The lambda cannot throw checked exceptions, so the error is wrapped; it ends
                    // the walk and reaches the catch in onFilesDrop, leaving the files copied so
                    // far in place.
                    throw new RuntimeException(e);
                }
            });
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

        // Empty-state placeholder messages.
        if (packList != null && packList.children().isEmpty()) {
            if (activeTab == Tab.INSTALLED) {
                guiGraphics.centeredText(font,
                        Component.literal("§7No matching intro packs found."),
                        width / 2, height / 2, 0xFFAAAAAA);
            } else if (OnlinePackRepository.isFetchingCatalog()) {
                guiGraphics.centeredText(font,
                        Component.literal("§bFetching online intro packs..."),
                        width / 2, height / 2, 0xFF38BDF8);
            } else if (OnlinePackRepository.getCatalogError() != null) {
                guiGraphics.centeredText(font,
                        Component.literal("§cCould not load catalog: " + OnlinePackRepository.getCatalogError()),
                        width / 2, height / 2 - 8, 0xFFFF5555);
                guiGraphics.centeredText(font,
                        Component.literal("§7Click '+ URL' above to download any .zip pack directly."),
                        width / 2, height / 2 + 6, 0xFFAAAAAA);
            } else {
                guiGraphics.centeredText(font,
                        Component.literal("§7No matching online packs found."),
                        width / 2, height / 2, 0xFFAAAAAA);
            }
        }

        // Only show active-download status when there IS an active direct download (from "+ URL").
        if (directDownloadKey != null) {
            OnlinePackRepository.DownloadProgress p = OnlinePackRepository.getDownloadProgress(directDownloadKey);
            String statusText = null;
            if (p != null) {
                statusText = switch (p.status) {
                    // A negative percent means no percentage is known, so only the plain message
                    // is shown.
                    case DOWNLOADING -> p.getPercent() >= 0
                            ? "§bDownloading URL pack... " + p.getPercent() + "%"
                            : "§bDownloading URL pack...";
                    case INSTALLING -> "§eValidating & installing URL pack...";
                    case COMPLETED -> {
                        // Stop tracking the download a few seconds after it completed.
                        if (directDownloadCompletedAt > 0L
                                && System.currentTimeMillis() - directDownloadCompletedAt > 4000L) {
                            directDownloadKey = null;
                            yield null;
                        }
                        yield "§aURL pack installed! Switch to 'Installed' to activate.";
                    }
                    case FAILED -> "§cURL download failed: "
                            + (p.errorMessage != null ? p.errorMessage : "Error");
                    // Nothing is shown for IDLE.
                    case IDLE -> null;
                };
                if (statusText != null) {
                    guiGraphics.centeredText(font, Component.literal(statusText),
                            width / 2, height - 42, 0xFFFFFFFF);
                }
            }
        }
    }

    @Override
    public void removed() {
        // Set before the textures are closed so any download or catalog callback still queued
        // drops its result instead of registering a texture on a closed screen.
        screenClosed = true;
        for(DynamicTexture tex : dynamicTextures.values()) {
            tex.close();
        }
        dynamicTextures.clear();
        packThumbnails.clear();
        remoteThumbnails.clear();
        // Clearing the request set lets thumbnails that failed or were dropped be requested again
        // the next time the screen opens.
        remoteThumbRequested.clear();
        super.removed();
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }
}
