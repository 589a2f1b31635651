/*
 * Builds the mod's options screen: intro, title-screen and prompt toggles, an intro volume slider,
 * a link to the pack manager, a resolution/FPS quality row with Apply and clear-cache buttons, and
 * Done. init lays out a two-column grid under a logo sized to fit the window, and it enables or
 * disables each control by what the active pack contains. The toggles and slider write straight
 * into ModConfig, but resolution and FPS stay pending in selectedResolution and selectedFps until
 * applyVideoSettings runs on Apply, on Manage Intro Packs or on close. refreshCacheControls
 * relabels the quality buttons from cache state, forced after each action and throttled on tick.
 */
package valnonia.reimaginedintro.client.config;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import valnonia.reimaginedintro.ReimaginedIntro;
import valnonia.reimaginedintro.client.ModKeybinds;
import valnonia.reimaginedintro.client.pack.IntroPack;
import valnonia.reimaginedintro.client.pack.IntroPackManager;
import valnonia.reimaginedintro.client.pack.gui.IntroPackSelectionScreen;

public class ModConfigScreen extends Screen {
    private static final Identifier LOGO_TEXTURE = ReimaginedIntro.id("textures/gui/logo.png");
    /**
     * Width-to-height ratio of the logo (about 4.096), so a 318-wide logo is about 78 tall.
     */
    private static final float LOGO_ASPECT = 64.0f / 15.625f;
    /**
     * Minimum gap between unforced cache polls from tick; at 20 ticks per second that is about
     * every fifth tick.
     */
    private static final long CACHE_POLL_MS = 250L;
    private static final int COL_WIDTH = 156;
    private static final int COL_GAP = 6;
    private static final int ROW_STEP = 24;

    private final Screen parent;
    private CycleButton<VideoResolution> resolutionButton;
    private CycleButton<VideoFps> fpsButton;
    private Button clearCacheButton;
    private Button cacheNowButton;
    /**
     * Pending quality choices, not yet in ModConfig; null means re-read them from the config on
     * the next init.
     */
    private VideoResolution selectedResolution;
    private VideoFps selectedFps;
    private long lastCachePollMs;

    /**
     * Logo bounds, recomputed in init and read by extractRenderState; the initial values only
     * matter before the first init.
     */
    private int logoX;
    private int logoY = 16;
    private int logoWidth = 318;
    private int logoHeight = 78;

    public ModConfigScreen(Screen parent) {
        super(Component.literal("Reimagined Intro Options"));
        this.parent = parent;
        this.selectedResolution = ModConfig.get().getVideoResolution();
        this.selectedFps = ModConfig.get().getVideoFps();
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;

        // Two 156-wide columns plus a 6 gap give 318; this width also caps the logo and centres
        // the grid.
        int totalWidth = COL_WIDTH * 2 + COL_GAP;
        // For a window 480 wide: centerX 240, leftX 81, rightX 243.
        int leftX = centerX - totalWidth / 2;
        int rightX = leftX + COL_WIDTH + COL_GAP;

        // Done sits 28 above the bottom but never above y 176; height 240 gives 212.
        int doneY = Math.max(176, this.height - 28);
        // Gap between logo and grid grows with window height: height 240 gives 40 / 8 + 10 = 15,
        // kept within 8 to 18.
        int logoGap = Math.clamp((this.height - 200) / 8 + 10, 8, 18);
        int gridHeight = 100;
        // Height left for the logo after the top margin, the gap and the 100-tall grid, never
        // under 24: 212 - 16 - 15 - 100 = 81.
        int availableLogoHeight = Math.max(24, doneY - 16 - logoGap - gridHeight);
        // Logo is at most the grid width and keeps a 12 margin on each side, but never narrower
        // than 120.
        int maxLogoWidth = Math.max(30 * 4, Math.min(totalWidth, this.width - 24));
        int heightFromWidth = Math.round(maxLogoWidth / LOGO_ASPECT);
        // The logo takes whichever is smaller, the height its width implies or the space
        // available, and the width is then recomputed from that height. Width 480: 318 / 4.096
        // rounds to 78, min(78, 81) = 78, and 78 * 4.096 rounds to 319, capped to 318.
        this.logoHeight = Math.min(heightFromWidth, availableLogoHeight);
        this.logoWidth = Math.min(maxLogoWidth, Math.round(this.logoHeight * LOGO_ASPECT));
        this.logoX = centerX - logoWidth / 2;

        // Logo and grid are centred together in the space above Done: 78 + 15 + 100 = 193, so
        // logoY = (212 - 193) / 2 = 9 and the grid starts at 9 + 78 + 15 = 102.
        int totalContentHeight = logoHeight + logoGap + gridHeight;
        this.logoY = Math.max(8, (doneY - totalContentHeight) / 2);

        int startY = this.logoY + logoHeight + logoGap;

        IntroPack activePack = IntroPackManager.getActivePack();
        // A section counts only if the pack reports it and it has frames; audio counts only
        // together with an intro.
        boolean hasIntro = activePack != null && activePack.hasIntro() && activePack.getIntroFrameCount() > 0;
        boolean hasLoop = activePack != null && activePack.hasLoop() && activePack.getLoopFrameCount() > 0;
        boolean hasAudio = hasIntro && activePack.hasAudio();
        boolean hasFrames = hasIntro || hasLoop;
        // Without an active pack, 30 fps stands in as the source rate for building the FPS list.
        int srcFps = activePack != null ? activePack.getFps() : 30;

        List<VideoResolution> availableResolutions = valnonia.reimaginedintro.client.pack.FrameCacheManager
                .getAvailableResolutions(activePack);
        // Null after returning from the pack manager, so a newly chosen pack starts from the saved
        // setting.
        if (selectedResolution == null) selectedResolution = ModConfig.get().getVideoResolution();
        // A choice the pack does not offer falls back to ORIGINAL, so the cycle button always
        // starts on one of its values.
        if (!availableResolutions.contains(selectedResolution)) {
            selectedResolution = VideoResolution.ORIGINAL;
        }
        // Only rates below the source are offered: source 60 gives ORIGINAL, FPS_30 and FPS_15;
        // source 30 gives ORIGINAL and FPS_15.
        List<VideoFps> availableFps = VideoFps.getAvailableFps(srcFps, hasFrames);
        if (selectedFps == null) selectedFps = ModConfig.get().getVideoFps();
        if (!availableFps.contains(selectedFps)) selectedFps = VideoFps.ORIGINAL;

        // ── Row 1: Startup Intro ──────────────────────────────────────────────

        CycleButton<Boolean> introButton = this.addRenderableWidget(CycleButton.booleanBuilder(
                        Component.literal("§aYes"), Component.literal("§cNo"), hasIntro && ModConfig.get().enableIntro)
                .withTooltip(value -> Tooltip.create(Component.literal(hasIntro
                        ? "Play the intro video when Minecraft launches"
                        : "The active pack does not include a startup intro")))
                .create(leftX, startY, COL_WIDTH, 20, Component.literal("Startup Intro"), (btn, val) -> {
                    // The guard keeps the saved setting when the pack has no intro, because then
                    // the button started at No and not at the saved value.
                    if (hasIntro) ModConfig.get().enableIntro = val;
                }));
        // Disabled rather than hidden, so the grid keeps its shape and the tooltip still says why.
        introButton.active = hasIntro;

        // ── Row 1: Title Screen Loop ──────────────────────────────────────────

        CycleButton<Boolean> titleScreenButton = this.addRenderableWidget(CycleButton.booleanBuilder(
                        Component.literal("§6Animated"), Component.literal("§7Static"), hasLoop && ModConfig.get().enableTitleScreenLoop)
                .withTooltip(value -> Tooltip.create(Component.literal(hasLoop
                        ? "Use animated loop frames instead of the panorama on the Title Screen"
                        : "The active pack does not include an animated Title Screen loop")))
                .create(rightX, startY, COL_WIDTH, 20, Component.literal("Title Screen"), (btn, val) -> {
                    // Same guard as the intro toggle: without loop frames the button shows Static
                    // and must not overwrite the saved choice.
                    if (hasLoop) ModConfig.get().enableTitleScreenLoop = val;
                }));
        titleScreenButton.active = hasLoop;

        // ── Row 2: Skip Prompt ────────────────────────────────────────────────

        CycleButton<Boolean> skipPromptButton = this.addRenderableWidget(CycleButton.booleanBuilder(
                        Component.literal("§aYes"), Component.literal("§cNo"), hasIntro && ModConfig.get().showSkipPrompt)
                .withTooltip(value -> Tooltip.create(Component.literal(hasIntro
                        ? "Show \"ESC to skip\" prompt during the startup intro"
                        : "The active pack does not include a startup intro")))
                .create(leftX, startY + ROW_STEP, COL_WIDTH, 20, Component.literal("Skip Prompt"), (btn, val) -> {
                    // Skip prompt depends on the intro as well, so it uses the same guard.
                    if (hasIntro) ModConfig.get().showSkipPrompt = val;
                }));
        skipPromptButton.active = hasIntro;

        // ── Row 2: Options Button ─────────────────────────────────────────────

        this.addRenderableWidget(CycleButton.booleanBuilder(
                        Component.literal("§aShown"), Component.literal("§cHidden"), ModConfig.get().showOptionsButton)
                .withTooltip(value -> Tooltip.create(Component.literal(ModKeybinds.OPEN_OPTIONS.isUnbound()
                        ? "Show or hide the \"Reimagined Intro...\" button in Minecraft's Options menu.\n§8§lTip:§r§8 You can bind a key in Controls to open this from the Title Screen."
                        : "Show or hide the \"Reimagined Intro...\" button in Minecraft's Options menu.\n§8§lTip:§r§8 You can still press " + ModKeybinds.getOpenOptionsKeyDisplay().getString() + " on the Title Screen.")))
                .create(rightX, startY + ROW_STEP, COL_WIDTH, 20, Component.literal("Options Button"), (btn, val) -> {
                    // Not tied to the pack, so it is always written.
                    ModConfig.get().showOptionsButton = val;
                }));

        // ── Row 3: Intro Volume ───────────────────────────────────────────────

        AbstractSliderButton volumeSlider = this.addRenderableWidget(new AbstractSliderButton(leftX, startY + ROW_STEP * 2, COL_WIDTH, 20, Component.empty(), hasAudio ? ModConfig.get().introVolume : 0.0) {
            {
                // The slider starts with an empty message; this sets the label before the first
                // drag.
                updateMessage();
            }

            @Override
            protected void updateMessage() {
                // Without audio the slider starts at 0 and is inactive, so the label names the
                // reason instead of a percentage.
                if (!hasAudio) {
                    this.setMessage(Component.literal("Intro Volume: No Audio"));
                    return;
                }
                // value runs from 0 to 1; 0.756 shows as 76%.
                int pct = (int) Math.round(this.value * 100);
                this.setMessage(Component.literal("Intro Volume: " + pct + "%"));
            }

            @Override
            protected void applyValue() {
                if (hasAudio) {
                    // Stored as the raw 0 to 1 fraction, the same scale the slider read its start
                    // value from.
                    ModConfig.get().introVolume = (float) this.value;
                }
            }
        });
        // The tooltip names the missing intro first, since hasAudio is false whenever hasIntro is.
        volumeSlider.active = hasAudio;
        volumeSlider.setTooltip(Tooltip.create(Component.literal(!hasIntro
                ? "This pack has no startup intro"
                : (!hasAudio ? "This pack has no audio" : "Adjust intro volume"))));

        // ── Row 3: Manage Intro Packs ─────────────────────────────────────────

        this.addRenderableWidget(Button.builder(
                        Component.literal("Manage Intro Packs..."),
                        b -> {
                            // Pending quality is applied and saved before leaving, then cleared so
                            // the next init re-reads the config, which may no longer fit if the
                            // pack changes.
                            applyVideoSettings();
                            ModConfig.save();
                            selectedResolution = null;
                            selectedFps = null;
                            // If this screen was opened from the pack manager, go back to it
                            // instead of stacking a new one.
                            if (this.parent instanceof IntroPackSelectionScreen) {
                                Minecraft.getInstance().gui.setScreen(this.parent);
                            } else {
                                Minecraft.getInstance().gui.setScreen(new IntroPackSelectionScreen(this));
                            }
                        }
                )
                .bounds(rightX, startY + ROW_STEP * 2, COL_WIDTH, 20)
                .build());

        // ── Row 4: Quality Controls ───────────────────────────────────────────

        int cacheRowY = startY + ROW_STEP * 3 + 8;
        // 104 + 4 + 104 + 4 + 78 + 4 + 20 = 318, the same width as the two-column grid above.
        int resWidth = 104;
        int fpsWidth = 104;
        int applyWidth = 78;
        int clearWidth = 20;
        int rowGap = 4;
        int fpsX = leftX + resWidth + rowGap;
        int applyX = fpsX + fpsWidth + rowGap;
        int clearX = applyX + applyWidth + rowGap;

        // With only ORIGINAL offered there is nothing to cycle, so the button is disabled.
        boolean hasResOptions = availableResolutions.size() > 1;
        this.resolutionButton = this.addRenderableWidget(CycleButton.builder(
                        (VideoResolution res) -> Component.literal(res.getLabel()), selectedResolution)
                .withValues(availableResolutions)
                .displayOnlyValue()
                .withTooltip(value -> Tooltip.create(Component.literal(hasResOptions
                        ? "Lower resolution to reduce lag"
                        : "This pack is already 480p or lower")))
                .create(leftX, cacheRowY, resWidth, 20, Component.literal("Resolution"),
                        (btn, val) -> {
                            // Only the pending choice changes; the forced refresh updates Apply to
                            // Ready, progress or Apply for the new target.
                            selectedResolution = val;
                            refreshCacheControls(true);
                        }));
        this.resolutionButton.active = hasResOptions;

        // Same rule for FPS: a single option disables the button.
        boolean hasFpsOptions = availableFps.size() > 1;
        this.fpsButton = this.addRenderableWidget(CycleButton.builder(
                        (VideoFps fps) -> Component.literal(fps.getLabel()), selectedFps)
                .withValues(availableFps)
                .displayOnlyValue()
                .withTooltip(value -> Tooltip.create(Component.literal(hasFpsOptions
                        ? "Lower frame rate to improve performance"
                        : "This pack is already 15 FPS or lower")))
                .create(fpsX, cacheRowY, fpsWidth, 20, Component.literal("FPS"),
                        (btn, val) -> {
                            // FPS changes also stay pending; they reach the config on Apply, on
                            // Manage Intro Packs or on close.
                            selectedFps = val;
                            refreshCacheControls(true);
                        }));
        this.fpsButton.active = hasFpsOptions;

        this.cacheNowButton = this.addRenderableWidget(Button.builder(
                        Component.literal("Apply"),
                        b -> {
                            // Apply writes the clamped choices, saves and may start cache
                            // preparation; the refresh then shows progress.
                            applyVideoSettings();
                            ModConfig.save();
                            refreshCacheControls(true);
                        }
                )
                .bounds(applyX, cacheRowY, applyWidth, 20)
                .tooltip(Tooltip.create(Component.literal("Prepare the video at the selected quality")))
                .build());

        this.clearCacheButton = this.addRenderableWidget(Button.builder(
                        Component.literal("§c✕"),
                        b -> {
                            // Resets everything to ORIGINAL in the pending fields, the buttons and
                            // the config so the three stay in step after the cache is gone.
                            valnonia.reimaginedintro.client.pack.FrameCacheManager.clearAllCache();
                            selectedResolution = VideoResolution.ORIGINAL;
                            selectedFps = VideoFps.ORIGINAL;
                            // Null checks guard against the callback firing before both buttons
                            // are assigned.
                            if (resolutionButton != null) resolutionButton.setValue(VideoResolution.ORIGINAL);
                            if (fpsButton != null) fpsButton.setValue(VideoFps.ORIGINAL);
                            ModConfig.get().setVideoResolution(VideoResolution.ORIGINAL);
                            ModConfig.get().setVideoFps(VideoFps.ORIGINAL);
                            ModConfig.save();
                            // Called after the config is saved at ORIGINAL, like
                            // applyVideoSettings does when settings change.
                            valnonia.reimaginedintro.client.FrameStreamer.cleanup();
                            refreshCacheControls(true);
                        }
                )
                .bounds(clearX, cacheRowY, clearWidth, 20)
                .tooltip(Tooltip.create(Component.literal("Reset quality to Max and clear saved files")))
                .build());

        // ── Row 5: Done ───────────────────────────────────────────────────────

        this.addRenderableWidget(Button.builder(
                CommonComponents.GUI_DONE,
                b -> onClose()
        ).bounds(centerX - 100, doneY, 200, 20).build());
        // Forced once so the quality buttons are right on the first frame and not after the first
        // poll.
        refreshCacheControls(true);
    }

    @Override
    public void tick() {
        super.tick();
        // Unforced: returns early until 250 ms have passed, which is enough to update the progress
        // percentage.
        refreshCacheControls(false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // The logo is drawn after the widgets, from UV 0 to 1, so the whole texture is stretched
        // into the bounds computed in init.
        super.extractRenderState(context, mouseX, mouseY, delta);
        context.blit(
                LOGO_TEXTURE,
                this.logoX,
                this.logoY,
                this.logoX + this.logoWidth,
                this.logoY + this.logoHeight,
                0f,
                1f,
                0f,
                1f
        );
    }

    @Override
    public void onClose() {
        // Closing always applies and saves pending quality, including FPS-only changes that Apply
        // cannot submit.
        applyVideoSettings();
        ModConfig.save();
        Minecraft.getInstance().gui.setScreen(this.parent);
    }

    private void applyVideoSettings() {
        IntroPack active = IntroPackManager.getActivePack();
        // Same test as init's hasIntro or hasLoop, checked again because the active pack may have
        // changed.
        boolean hasFrames = active != null && ((active.hasIntro() && active.getIntroFrameCount() > 0)
                || (active.hasLoop() && active.getLoopFrameCount() > 0));
        int srcFps = active != null ? active.getFps() : 30;

        // A null selection counts as ORIGINAL; the clamp is delegated to FrameCacheManager and its
        // result replaces the pending field.
        VideoResolution targetRes = valnonia.reimaginedintro.client.pack.FrameCacheManager
                .clampResolutionForPack(active, selectedResolution != null ? selectedResolution : VideoResolution.ORIGINAL);
        this.selectedResolution = targetRes;

        VideoFps rawFps = selectedFps != null ? selectedFps : VideoFps.ORIGINAL;
        // Rates at or above the source collapse to ORIGINAL: FPS_30 with a 30 fps source gives
        // ORIGINAL. Without frames, FPS is always ORIGINAL.
        VideoFps targetFps = hasFrames ? rawFps.clampToSourceFps(srcFps) : VideoFps.ORIGINAL;
        this.selectedFps = targetFps;

        boolean cleanupNeeded = false;

        // Config is written only when a value differs, so FrameStreamer.cleanup runs only on a
        // real change.
        if (ModConfig.get().getVideoResolution() != targetRes) {
            ModConfig.get().setVideoResolution(targetRes);
            cleanupNeeded = true;
        }

        if (ModConfig.get().getVideoFps() != targetFps) {
            ModConfig.get().setVideoFps(targetFps);
            cleanupNeeded = true;
        }

        if (cleanupNeeded) {
            valnonia.reimaginedintro.client.FrameStreamer.cleanup();
        }
        // Cache preparation is started only for a downscale and only when a pack is active.
        if (targetRes != VideoResolution.ORIGINAL && active != null) {
            valnonia.reimaginedintro.client.pack.FrameCacheManager.prepareCacheAsync(active, targetRes, null);
        }
    }

    private void refreshCacheControls(boolean force) {
        long now = System.currentTimeMillis();
        // force bypasses the throttle; unforced calls within 250 ms of the last poll do nothing.
        if (!force && now - lastCachePollMs < CACHE_POLL_MS) {
            return;
        }
        lastCachePollMs = now;

        boolean hasCachedFiles = valnonia.reimaginedintro.client.pack.FrameCacheManager.getTotalCacheBytes() > 0;
        VideoResolution targetRes = selectedResolution != null ? selectedResolution : VideoResolution.ORIGINAL;
        VideoFps targetFps = selectedFps != null ? selectedFps : VideoFps.ORIGINAL;
        VideoResolution activeConfigRes = ModConfig.get().getVideoResolution();
        VideoFps activeConfigFps = ModConfig.get().getVideoFps();

        if (clearCacheButton != null) {
            // Clear stays active while anything is left to reset: cached bytes, or a non-ORIGINAL
            // value pending or saved.
            clearCacheButton.active = hasCachedFiles || targetRes != VideoResolution.ORIGINAL || activeConfigRes != VideoResolution.ORIGINAL
                    || targetFps != VideoFps.ORIGINAL || activeConfigFps != VideoFps.ORIGINAL;
        }

        if (cacheNowButton != null) {
            IntroPack active = IntroPackManager.getActivePack();

            // Apply is tied to the resolution: with ORIGINAL or no pack it is disabled, whatever
            // FPS is pending.
            if (targetRes == VideoResolution.ORIGINAL || active == null) {
                cacheNowButton.setMessage(Component.literal("Apply"));
                cacheNowButton.active = false;
                return;
            }

            valnonia.reimaginedintro.client.pack.FrameCacheManager.CacheProgress progress =
                    valnonia.reimaginedintro.client.pack.FrameCacheManager.getProgress(active, targetRes);

            // Order matters: an ongoing job shows its percentage in yellow, a finished cache shows
            // Ready, and only otherwise is Apply enabled.
            if (progress != null && progress.status == valnonia.reimaginedintro.client.pack.FrameCacheManager.Status.GENERATING) {
                cacheNowButton.setMessage(Component.literal("§e" + progress.getPercent() + "%"));
                cacheNowButton.active = false;
            } else if (valnonia.reimaginedintro.client.pack.FrameCacheManager.isCacheReady(active, targetRes)) {
                cacheNowButton.setMessage(Component.literal("§aReady"));
                cacheNowButton.active = false;
            } else {
                cacheNowButton.setMessage(Component.literal("Apply"));
                cacheNowButton.active = true;
            }
        }
    }
}
