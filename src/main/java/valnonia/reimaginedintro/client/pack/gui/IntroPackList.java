/*
 * Shows intro packs as a scrollable grid of cards. Local or remote packs become PackCard objects,
 * which are chunked into GridRowEntry rows using the column count at rebuild time. On each render
 * and click, a row recomputes its cards' bounds from its own position and the list width. Each
 * card then re-reads installed, active and download state from IntroPackManager and
 * OnlinePackRepository to pick button labels, enablement and actions. Button clicks run Runnable
 * fields that that sync step reassigns, so a click always acts on the state last synced.
 */
package valnonia.reimaginedintro.client.pack.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import valnonia.reimaginedintro.client.pack.FrameCacheManager;
import valnonia.reimaginedintro.client.pack.IntroPack;
import valnonia.reimaginedintro.client.pack.IntroPackManager;
import valnonia.reimaginedintro.client.pack.online.OnlinePackRepository;
import valnonia.reimaginedintro.client.pack.online.RemoteIntroPack;

/**
 * Pack Selection List using the "Card Grid" UX approach.
 * 
 * Layout:
 * 1. No separate headers.
 * 2. Uses "Grid Rows" to simulate a 2D grid layout in the 1D list.
 * 3. Each row contains up to 2 or 3 pack cards.
 * 4. Handles both local and remote packs.
 */
public class IntroPackList extends ContainerObjectSelectionList<IntroPackList.GridRowEntry> {
    /**
     * Shared with every row and card: the target of select, preview, download and uninstall calls,
     * and the source of thumbnail texture ids.
     */
    private final IntroPackSelectionScreen screen;
    
    public IntroPackList(IntroPackSelectionScreen screen, Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(minecraft, width, height, y, itemHeight);
        this.screen = screen;
        this.centerListVertically = false; // Keep at top
    }

    /**
     * The cut-off is strict: a width of 449 gives 2 columns and 450 gives 3. Row chunking and card
     * layout both read it.
     */
    public int getColumnCount() {
        // Responsive column count
        return width < 450 ? 2 : 3;
    }

    /**
     * Capped at 640 with 32 pixels of total margin: a list width of 500 gives 468, and 900 gives
     * 640. Card widths are derived from this value.
     */
    public int getRowWidth() {
        return Math.min(640, width - 32);
    }

    @Override
    protected int scrollBarX() {
        // Follows the capped row width, so on wide lists the scrollbar sits 6 pixels right of the
        // cards rather than at the list edge.
        return this.getRowRight() + 6;
    }
    
    /**
     * Replaces every existing row with local-pack cards. Because each call clears the list, local
     * and remote cards are never mixed.
     */
    public void setEntries(Collection<IntroPack> packs) {
        List<PackCard> allCards = new ArrayList<>();
        for (IntroPack pack : packs) {
            allCards.add(PackCard.forLocal(screen, pack));
        }
        rebuildRows(allCards);
    }

    /**
     * Same as setEntries but builds remote cards. A remote card can still resolve to an installed
     * local pack by id.
     */
    public void setRemoteEntries(Collection<RemoteIntroPack> packs) {
        List<PackCard> allCards = new ArrayList<>();
        for (RemoteIntroPack pack : packs) {
            allCards.add(PackCard.forRemote(screen, pack));
        }
        rebuildRows(allCards);
    }

    /**
     * Chunks cards into rows of cols. For example, 7 cards with 3 columns give rows of 3, 3 and 1.
     * An empty collection leaves the list with no rows.
     */
    private void rebuildRows(List<PackCard> allCards) {
        this.clearEntries();
        int cols = getColumnCount();
        
        for (int i = 0; i < allCards.size(); i += cols) {
            int end = Math.min(i + cols, allCards.size());
            // subList is only a view of allCards; GridRowEntry copies it, so later changes to
            // allCards do not reach the row.
            this.addEntry(new GridRowEntry(screen, this, allCards.subList(i, end)));
        }
    }
    
    // ==================== HELPER METHODS ====================

    public static String truncateWithEllipsis(Font font, String text, int maxWidth) {
        if (text == null) {
            return "";
        }

        if (font.width(text) <= maxWidth) {
            return text;
        }

        int dotsW = font.width(ELLIPSIS);
        if (maxWidth <= dotsW) {
            return ELLIPSIS;
        }

        return font.plainSubstrByWidth(text, maxWidth - dotsW) + ELLIPSIS;
    }

    private static final String ELLIPSIS = "...";

    /**
     * Styled variant: width is measured with the given formatting (for example bold), which can
     * render wider than the plain width that plainSubstrByWidth uses. The result is returned
     * without styling, and the caller applies the same styles when drawing.
     */
    private static String truncateStyledWithEllipsis(Font font, String text, int maxWidth, ChatFormatting... formatting) {
        if (text == null || text.isEmpty()) {
            return "";
        }

        if (font.width(Component.literal(text).withStyle(formatting)) <= maxWidth) {
            return text;
        }

        int dotsW = font.width(Component.literal(ELLIPSIS).withStyle(formatting));
        if (maxWidth <= dotsW) {
            return ELLIPSIS;
        }

        // The first candidate is cut by plain width, so with styling it can still overflow.
        String candidate = font.plainSubstrByWidth(text, maxWidth - dotsW);
        // Drops one character at a time until candidate plus ellipsis fits in styled width. If
        // nothing fits, the loop stops at an empty candidate and only the ellipsis is returned.
        while (!candidate.isEmpty() && font.width(Component.literal(candidate + ELLIPSIS).withStyle(formatting)) > maxWidth) {
            candidate = candidate.substring(0, candidate.length() - 1);
        }

        return candidate + ELLIPSIS;
    }

    /**
     * A row in the list that contains multiple PackCards side-by-side.
     */
    public static class GridRowEntry extends ContainerObjectSelectionList.Entry<GridRowEntry> {
        private final IntroPackSelectionScreen screen;
        private final IntroPackList parentList;
        private final List<PackCard> cards;
        /**
         * Filled once in the constructor from each card's buttons, in card order; it is not
         * updated if a card's buttons change.
         */
        private final List<GuiEventListener> children = new ArrayList<>();
        private final List<net.minecraft.client.gui.narration.NarratableEntry> narratables = new ArrayList<>();
        
        public GridRowEntry(IntroPackSelectionScreen screen, IntroPackList parentList, List<PackCard> cards) {
            this.screen = screen;
            this.parentList = parentList;
            this.cards = new ArrayList<>(cards);
            for (PackCard card : this.cards) {
                children.addAll(card.children());
                narratables.addAll(card.narratables());
            }
        }

        @Override
        public List<? extends net.minecraft.client.gui.components.events.GuiEventListener> children() {
            return this.children;
        }

        @Override
        public List<? extends net.minecraft.client.gui.narration.NarratableEntry> narratables() {
            return this.narratables;
        }
        
        /**
         * Recomputed on every render and click because the row's position changes while scrolling.
         * Example: row width 468 and 3 columns give card width (468 - 16) / 3 = 150, with cards at
         * offsets 0, 158 and 316. A short last row keeps the same card width, leaving the rest of
         * the row empty.
         */
        private void updateCardBounds() {
            int rowX = this.getX();
            int rowY = this.getY();
            int totalWidth = parentList.getRowWidth();
            int cols = parentList.getColumnCount();
            int gap = 8;
            int cardWidth = (totalWidth - (gap * (cols - 1))) / cols;
            // Fixed card height, independent of the itemHeight given to the list.
            int cardHeight = 134; // Fixed card height

            for (int i = 0; i < cards.size(); i++) {
                PackCard card = cards.get(i);
                int cardX = rowX + (i * (cardWidth + gap));
                card.updateBounds(cardX, rowY, cardWidth, cardHeight);
            }
        }

        /**
         * Bounds are refreshed first so super dispatches to buttons at their current positions. If
         * no button takes the click, a left click anywhere on a card selects its installed pack. A
         * remote card that is not installed returns null and the click is not consumed.
         */
        @Override
        public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean isDown) {
            updateCardBounds();
            if (super.mouseClicked(event, isDown)) return true;
            if (event.button() == 0) {
                for (PackCard card : cards) {
                    if (card.isMouseOver(event.x(), event.y())) {
                        IntroPack installed = card.resolveInstalledPack();
                        if (installed != null) {
                            screen.selectPack(installed);
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        
        @Override
        public void extractContent(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            updateCardBounds();
            for (PackCard card : cards) {
                card.render(guiGraphics, mouseX, mouseY, partialTick);
            }
        }
    }

    /**
     * Core card UI representation for both local and remote packs.
     */
    public static class PackCard {
        /**
         * The bottom panel height. Buttons start 29 pixels into it and are 20 tall, so they end 4
         * pixels above the card's bottom edge.
         */
        private static final int OVERLAY_HEIGHT = 53; // Name, Author, Button Row
        private static final int BUTTON_OFFSET_Y = 29;  // Y offset of buttons below top line of overlay

        private final IntroPackSelectionScreen screen;
        private final IntroPack localPack;
        private final RemoteIntroPack remotePack;

        private final Button primaryButton;
        private final Button secondaryButton;
        private final Button uninstallButton;
        private final List<GuiEventListener> children = new ArrayList<>();
        private final List<net.minecraft.client.gui.narration.NarratableEntry> narratables = new ArrayList<>(); 
        
        /**
         * Start as no-ops. The button lambdas read these fields at click time, so reassigning them
         * in syncButtonsState changes behaviour without rebuilding the buttons.
         */
        private Runnable primaryAction = () -> {};
        private Runnable secondaryAction = () -> {};
        private Runnable uninstallAction = () -> {};

        /**
         * Zero until updateBounds runs, so isMouseOver is false for a card that has not been laid
         * out yet.
         */
        private int x, y, width, height;

        private PackCard(IntroPackSelectionScreen screen, IntroPack localPack, RemoteIntroPack remotePack) {
            this.screen = screen;
            this.localPack = localPack;
            this.remotePack = remotePack;

            // The bounds given here are placeholders; layoutButtons sets the real position and
            // size.
            this.primaryButton = Button.builder(Component.literal("Select"), b -> primaryAction.run())
                    .bounds(0, 0, 50, 20).build();
            
            this.secondaryButton = Button.builder(Component.literal("Preview"), b -> secondaryAction.run())
                    .bounds(0, 0, 50, 20).build();

            // Small red ✕ uninstall button
            this.uninstallButton = Button.builder(Component.literal("§c✕"), b -> uninstallAction.run())
                    .bounds(0, 0, 20, 20)
                    .tooltip(Tooltip.create(Component.literal("Uninstall pack")))
                    .build();

            children.add(primaryButton);
            narratables.add(primaryButton);
            children.add(secondaryButton);
            narratables.add(secondaryButton);
            children.add(uninstallButton);
            narratables.add(uninstallButton);
        }

        public static PackCard forLocal(IntroPackSelectionScreen screen, IntroPack pack) {
            return new PackCard(screen, pack, null);
        }

        public static PackCard forRemote(IntroPackSelectionScreen screen, RemoteIntroPack remote) {
            return new PackCard(screen, null, remote);
        }

        /**
         * A local card returns its own pack. A remote card looks up the installed pack with the
         * same id, or gets null if nothing is installed.
         */
        public IntroPack resolveInstalledPack() {
            if (localPack != null) {
                return localPack;
            }
            return (remotePack != null) ? IntroPackManager.getPack(remotePack.getId()) : null;
        }

        public List<GuiEventListener> children() {
            return this.children;
        }

        public List<net.minecraft.client.gui.narration.NarratableEntry> narratables() {
            return this.narratables;
        }
        
        /**
         * syncButtonsState must run before layoutButtons because the layout depends on the visible
         * flags that the sync sets.
         */
        public void updateBounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            syncButtonsState();
            layoutButtons();
        }

        /**
         * Example with a card width of 150 and both extra buttons visible: availBtnW is 138 and
         * mainAvailW is 138 - 20 - 4 = 114. twoAvailW is 110, so each main button is 55 wide, at
         * offsets 0 and 59 from contentX. The uninstall button sits at offset 118, ending exactly
         * at the right padding.
         */
        private void layoutButtons() {
            int overlayY = y + height - OVERLAY_HEIGHT;
            int btnY = overlayY + BUTTON_OFFSET_Y;
            int contentX = x + 6;
            int availBtnW = width - 12;

            int btnGap = 4;
            // Reserve space for uninstall button if it's visible
            int uninstallW = uninstallButton.visible ? 20 : 0;
            int mainAvailW = uninstallButton.visible ? (availBtnW - uninstallW - btnGap) : availBtnW;

            if (secondaryButton.visible) {
                // Split mainAvailW equally between Select and Preview
                int twoAvailW = mainAvailW - btnGap;
                int btnW = twoAvailW / 2;
                // When twoAvailW is odd, the secondary button takes the extra pixel.
                int secW = twoAvailW - btnW;
                primaryButton.setX(contentX);
                primaryButton.setY(btnY);
                primaryButton.setWidth(btnW);
                primaryButton.setHeight(20);

                secondaryButton.setX(contentX + btnW + btnGap);
                secondaryButton.setY(btnY);
                secondaryButton.setWidth(secW);
                secondaryButton.setHeight(20);
            } else {
                // Primary button fills the available space
                primaryButton.setX(contentX);
                primaryButton.setY(btnY);
                primaryButton.setWidth(mainAvailW);
                primaryButton.setHeight(20);

                // A hidden button is collapsed to zero size at the origin, so it covers no area of
                // the card.
                secondaryButton.setX(0);
                secondaryButton.setY(0);
                secondaryButton.setWidth(0);
                secondaryButton.setHeight(0);
            }

            // Place uninstall button at the far right of the overlay row
            if (uninstallButton.visible) {
                uninstallButton.setX(contentX + availBtnW - uninstallW);
                uninstallButton.setY(btnY);
                uninstallButton.setWidth(uninstallW);
                uninstallButton.setHeight(20);
            } else {
                uninstallButton.setX(0);
                uninstallButton.setY(0);
                uninstallButton.setWidth(0);
                uninstallButton.setHeight(0);
            }
        }

        /** Refresh uninstall button visibility and action for the given installed pack. */
        private void configureUninstallButton(IntroPack installedPack) {
            boolean show = IntroPackManager.canUninstall(installedPack);
            uninstallButton.visible = show;
            uninstallButton.active = show;
            uninstallAction = show ? () -> screen.confirmUninstallPack(installedPack) : () -> {};
        }

        /**
         * Recomputes button labels, tooltips, enablement and actions from live state on each call.
         * Remote cards are checked in order: downloading, installing, installed (with or without
         * an update), failed, and otherwise not downloaded. An installed pack therefore takes
         * precedence over a leftover FAILED status.
         */
        private void syncButtonsState() {
            if (remotePack == null) {
                // LOCAL PACK CARD
                boolean isActive = isPackActive(localPack);
                if (isActive) {
                    primaryButton.active = false;
                    primaryButton.setMessage(Component.literal("§aActive ✔"));
                } else {
                    primaryButton.active = true;
                    primaryButton.setMessage(Component.literal("Select"));
                }
                // Tooltips are cleared explicitly because the same Button objects keep whatever
                // tooltip the previous sync set.
                primaryButton.setTooltip(null);
                // Assigned even while the button is disabled; the inactive button does not fire
                // it.
                primaryAction = () -> screen.selectPack(localPack);

                // Preview is offered only when the pack has an intro part.
                if (localPack.hasIntro()) {
                    secondaryButton.visible = true;
                    secondaryButton.active = true;
                    secondaryButton.setMessage(Component.literal("Preview"));
                    secondaryButton.setTooltip(null);
                    secondaryAction = () -> screen.previewPack(localPack);
                } else {
                    secondaryButton.visible = false;
                    secondaryButton.active = false;
                }
                configureUninstallButton(localPack);
            } else {
                // REMOTE PACK CARD
                OnlinePackRepository.DownloadProgress prog = OnlinePackRepository.getDownloadProgress(remotePack.getId());
                if (prog != null && prog.status == OnlinePackRepository.Status.DOWNLOADING) {
                    // A negative percent is shown as "Downloading..." without a number.
                    int pct = prog.getPercent();
                    String label = pct >= 0 ? "Downloading " + pct + "%" : "Downloading...";
                    primaryButton.active = false;
                    primaryButton.setMessage(Component.literal("§b" + label));
                    primaryButton.setTooltip(null);
                    secondaryButton.visible = false;
                    secondaryButton.active = false;
                    configureUninstallButton(null); // Hide during download
                } else if (prog != null && prog.status == OnlinePackRepository.Status.INSTALLING) {
                    primaryButton.active = false;
                    primaryButton.setMessage(Component.literal("§eInstalling..."));
                    primaryButton.setTooltip(null);
                    secondaryButton.visible = false;
                    secondaryButton.active = false;
                    configureUninstallButton(null); // Hide during install
                } else {
                    IntroPack installed = IntroPackManager.getPack(remotePack.getId());
                    if (installed != null) {
                        // With an update available, the primary button becomes Update, which
                        // re-downloads the remote pack. The secondary button takes over selecting
                        // the already installed version.
                        boolean hasUpdate = RemoteIntroPack.isNewerVersion(installed.getManifest().getVersion(), remotePack.getVersion());
                        boolean isActive = isPackActive(installed);
                        if (hasUpdate) {
                            primaryButton.active = true;
                            primaryButton.setMessage(Component.literal("§eUpdate"));
                            primaryButton.setTooltip(Tooltip.create(Component.literal("Update v" + installed.getManifest().getVersion() + " → v" + remotePack.getVersion())));
                            primaryAction = () -> screen.downloadRemotePack(remotePack);

                            secondaryButton.visible = true;
                            secondaryButton.active = !isActive;
                            secondaryButton.setMessage(Component.literal(isActive ? "§aActive ✔" : "Select"));
                            secondaryButton.setTooltip(null);
                            secondaryAction = () -> screen.selectPack(installed);
                        } else {
                            primaryButton.active = !isActive;
                            primaryButton.setMessage(Component.literal(isActive ? "§aActive ✔" : "Select"));
                            primaryButton.setTooltip(null);
                            primaryAction = () -> screen.selectPack(installed);

                            if (installed.hasIntro()) {
                                secondaryButton.visible = true;
                                secondaryButton.active = true;
                                secondaryButton.setMessage(Component.literal("Preview"));
                                secondaryButton.setTooltip(null);
                                secondaryAction = () -> screen.previewPack(installed);
                            } else {
                                secondaryButton.visible = false;
                                secondaryButton.active = false;
                            }
                        }
                        configureUninstallButton(installed);
                    } else if (prog != null && prog.status == OnlinePackRepository.Status.FAILED) {
                        primaryButton.active = true;
                        primaryButton.setMessage(Component.literal("§cRetry Download"));
                        String err = prog.errorMessage != null ? prog.errorMessage : "Download failed";
                        primaryButton.setTooltip(Tooltip.create(Component.literal("§c" + err)));
                        primaryAction = () -> screen.downloadRemotePack(remotePack);
                        secondaryButton.visible = false;
                        secondaryButton.active = false;
                        configureUninstallButton(null);
                    } else {
                        primaryButton.active = true;
                        primaryButton.setMessage(Component.literal("Download"));
                        primaryButton.setTooltip(null);
                        primaryAction = () -> screen.downloadRemotePack(remotePack);
                        secondaryButton.visible = false;
                        secondaryButton.active = false;
                        configureUninstallButton(null);
                    }
                }
            }
        }

        /**
         * Compares by id and is null-safe, so a remote card counts as active when the installed
         * pack with the same id is the active one.
         */
        private static boolean isPackActive(IntroPack pack) {
            return pack != null && IntroPackManager.getActivePack() != null && IntroPackManager.getActivePack().getId().equals(pack.getId());
        }

        /**
         * Half-open on the right and bottom edges, so two adjacent cards never both report a
         * hover.
         */
        public boolean isMouseOver(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }

        /**
         * Buttons are re-synced and re-laid out each frame because download progress and the
         * active pack change without a rebuild. Drawing order matters: background, thumbnail,
         * badges, overlay, text, buttons, then outline, each painting over the earlier ones.
         */
        public void render(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            Font font = Minecraft.getInstance().font;
            syncButtonsState();
            layoutButtons();
            IntroPack installed = resolveInstalledPack();
            boolean isActive = isPackActive(installed);
            boolean isCardHovered = isMouseOver(mouseX, mouseY);

            String packName = (remotePack != null) ? remotePack.getName() : localPack.getName();
            String packAuthor = (remotePack != null) ? remotePack.getAuthor() : localPack.getManifest().getAuthor();
            String packVersion = (remotePack != null) ? remotePack.getVersion() : localPack.getManifest().getVersion();
            String packDesc = (remotePack != null) ? remotePack.getDescription() : localPack.getManifest().getDescription();
            int packFps = (remotePack != null) ? remotePack.getFps() : localPack.getFps();

            // 1. Draw background
            guiGraphics.fill(x, y, x + width, y + height, 0xFF141414);

            // 2. Draw thumbnail (16:9 texture cropped to the card's aspect ratio)
            Identifier thumbId = (remotePack != null) ? screen.getRemoteThumbnailId(remotePack) : screen.getThumbnailId(localPack.getId());
            // Crops the texture, assumed to be 16:9, to the card's aspect ratio without
            // stretching. Example: a 150x134 card has aspect 1.12, below 1.78. Then visibleU is
            // 0.63, u0 is 0.185 and u1 is 0.815, trimming the left and right sides equally. A
            // wider card trims the top and bottom instead.
            if (thumbId != null) {
                float cardAspect = (float) width / height;
                float texAspect = 16.0f / 9.0f;
                float u0 = 0, u1 = 1, v0 = 0, v1 = 1;

                if (cardAspect > texAspect) {
                    float visibleV = texAspect / cardAspect;
                    v0 = (1.0f - visibleV) * 0.5f;
                    v1 = 1.0f - v0;
                } else if (cardAspect < texAspect) {
                    float visibleU = cardAspect / texAspect;
                    u0 = (1.0f - visibleU) * 0.5f;
                    u1 = 1.0f - u0;
                }
                guiGraphics.blit(thumbId, x, y, x + width, y + height, u0, u1, v0, v1);
            } else {
                guiGraphics.fill(x, y, x + width, y + height, 0xFF1C1C1C);
                // A remote pack with no thumbnail URL shows the no-preview text. One that has a
                // URL but no texture id yet shows the loading text.
                String placeholder = (remotePack != null) ? "§7[Loading Preview...]" : "§7[No Preview]";
                if (remotePack != null && (remotePack.getThumbnailUrl() == null || remotePack.getThumbnailUrl().isEmpty())) {
                    placeholder = "§7[No Preview]";
                }
                // Centred horizontally, and vertically within the area above the overlay, raised
                // by 4 pixels.
                guiGraphics.centeredText(font, Component.literal(placeholder), x + width / 2, y + (height - OVERLAY_HEIGHT) / 2 - 4, 0xFF666666);
            }

            // 3. Draw Badges (Top Right)
            List<Badge> badges = buildBadges();
            int badgeY = y + 5;
            int badgePadX = 5;
            int badgeGap = 3;

            // The total width is measured first so the badges can be right-aligned. Each badge
            // adds its text width plus 10 pixels of padding, and every badge after the first adds
            // a 3-pixel gap.
            int totalBadgesW = 0;
            for (int i = 0; i < badges.size(); i++) {
                Badge b = badges.get(i);
                Component comp = b.bold ? Component.literal(b.text).withStyle(ChatFormatting.BOLD) : Component.literal(b.text);
                int w = font.width(comp) + badgePadX * 2;
                totalBadgesW += w + (i > 0 ? badgeGap : 0);
            }

            int curBadgeX = x + width - 6 - totalBadgesW;
            // Clamped to the left padding. The loop below then stops at the first badge that would
            // cross the right padding, so overflowing badges are not drawn.
            if (curBadgeX < x + 6) curBadgeX = x + 6;

            for (Badge badge : badges) {
                Component textComp = badge.bold ? Component.literal(badge.text).withStyle(ChatFormatting.BOLD) : Component.literal(badge.text);
                int textW = font.width(textComp);
                int tagW = textW + badgePadX * 2;
                if (curBadgeX + tagW > x + width - 6) break;

                guiGraphics.fill(curBadgeX, badgeY, curBadgeX + tagW, badgeY + 11, badge.bgColor);
                guiGraphics.outline(curBadgeX, badgeY, tagW, 11, badge.borderColor);
                guiGraphics.text(font, textComp, curBadgeX + badgePadX, badgeY + 1, badge.textColor);
                curBadgeX += tagW + badgeGap;
            }

            // 4. Draw Overlay Info Panel at Bottom
            int overlayY = y + height - OVERLAY_HEIGHT;
            // A translucent panel over the lower part of the thumbnail, with a 1-pixel line along
            // its top edge.
            guiGraphics.fill(x, overlayY, x + width, y + height, 0xB8101010);
            guiGraphics.fill(x, overlayY, x + width, overlayY + 1, 0x30FFFFFF);

            // Download progress bar
            if (remotePack != null) {
                OnlinePackRepository.DownloadProgress prog = OnlinePackRepository.getDownloadProgress(remotePack.getId());
                if (prog != null && prog.status == OnlinePackRepository.Status.DOWNLOADING) {
                    int pct = prog.getPercent();
                    if (pct > 0) {
                        // A 2-pixel bar just above the overlay. Example: a card width of 150 at
                        // 40% gives a fill of 60. Zero or unknown (negative) progress draws no
                        // bar.
                        int fillW = (int) (width * pct / 100.0f);
                        guiGraphics.fill(x, overlayY - 2, x + fillW, overlayY, 0xFF38BDF8);
                    }
                }
            }

            // Draw Name
            int contentX = x + 6;
            int maxTextW = width - 12;
            int line1Y = overlayY + 5;
            String safeName = packName != null ? packName : "";

            // Measured with the same white bold style it is drawn with, so the truncation matches
            // what is shown.
            String shownName = truncateStyledWithEllipsis(font, safeName, maxTextW, ChatFormatting.WHITE, ChatFormatting.BOLD);
            guiGraphics.text(font, Component.literal(shownName).withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD), contentX, line1Y, 0xFFFFFFFF);

            // Draw Author
            int line2Y = overlayY + 16;
            // A null or whitespace-only author shows as "Unknown"; otherwise the author is
            // trimmed.
            String safeAuthor = packAuthor != null && !packAuthor.trim().isEmpty() ? packAuthor.trim() : "Unknown";
            String authorLine = "by " + safeAuthor;
            String trimmedAuthor = truncateWithEllipsis(font, authorLine, maxTextW);
            guiGraphics.text(font, Component.literal(trimmedAuthor).withStyle(ChatFormatting.GRAY), contentX, line2Y, 0xFFAAAAAA);

            // 5. Draw Buttons (secondary only if visible)
            int btnY = overlayY + BUTTON_OFFSET_Y;
            primaryButton.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
            if (secondaryButton.visible) {
                secondaryButton.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
            }

            // Draw uninstall button
            if (uninstallButton.visible) {
                uninstallButton.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
            }

            // 6. Outlines
            if (isActive) {
                guiGraphics.outline(x, y, width, height, 0xFF22C55E);
                guiGraphics.outline(x + 1, y + 1, width - 2, height - 2, 0xFF16A34A);
            } else if (remotePack != null && installed != null) {
                guiGraphics.outline(x, y, width, height, isCardHovered ? 0xFFFFFFFF : 0xFF38BDF8);
            } else {
                if (isCardHovered) {
                    guiGraphics.outline(x, y, width, height, 0xFFFFFFFF);
                } else {
                    guiGraphics.outline(x, y, width, height, 0xFF2A2A2A);
                }
            }

            // Render hover tooltip ONLY on card body (if not hovering buttons)
            if (isCardHovered && mouseY < btnY) {
                List<FormattedCharSequence> tooltipLines = buildCardHoverTooltip(font, installed, packVersion, packFps, packDesc);
                if (!tooltipLines.isEmpty()) {
                    guiGraphics.setTooltipForNextFrame(font, tooltipLines, mouseX, mouseY);
                }
            }
        }

        /**
         * Builds the hover lines. A spec line is always present, since FPS is always included. A
         * features line is added only if any feature exists, followed by the description after a
         * blank line. Example: version " 1.2 ", no resolution, 30 FPS and no size give "v1.2 • 30
         * FPS".
         */
        private List<FormattedCharSequence> buildCardHoverTooltip(Font font, IntroPack installed, String packVersion, int packFps, String packDesc) {
            List<FormattedCharSequence> lines = new ArrayList<>();
            List<String> specParts = new ArrayList<>();

            if (packVersion != null && !packVersion.trim().isEmpty()) {
                specParts.add("v" + packVersion.trim());
            }

            // A remote pack without a resolution falls back to the label computed from its
            // installed copy, if one exists.
            String resLabel = remotePack != null ? remotePack.getResolution() : FrameCacheManager.formatResolutionLabel(localPack);
            if (remotePack != null && resLabel == null && installed != null) {
                resLabel = FrameCacheManager.formatResolutionLabel(installed);
            }

            // With a resolution the entry reads label@fps; without one it shows the FPS alone.
            specParts.add((resLabel != null && !resLabel.isEmpty()) ? resLabel + "@" + packFps : packFps + " FPS");

            // For a remote pack the advertised size is used if positive, then the installed pack's
            // size, then 0. A size of 0 or less is left out of the spec line.
            long fileSizeBytes = remotePack != null
                    ? (remotePack.getFileSizeBytes() > 0 ? remotePack.getFileSizeBytes() : (installed != null ? installed.getFileSizeBytes() : 0))
                    : localPack.getFileSizeBytes();

            if (fileSizeBytes > 0) {
                specParts.add(RemoteIntroPack.formatFileSize(fileSizeBytes));
            }

            lines.add(Component.literal(String.join(" • ", specParts)).withStyle(ChatFormatting.GRAY).getVisualOrderText());

            boolean hasIntro = remotePack != null ? remotePack.hasIntro() : localPack.hasIntro();
            boolean hasLoop = remotePack != null ? remotePack.hasLoop() : localPack.hasLoop();
            boolean hasAudio = remotePack != null ? remotePack.hasAudio() : localPack.hasAudio();

            List<String> featureParts = new ArrayList<>();
            if (hasIntro) featureParts.add("Intro");
            if (hasLoop) featureParts.add("Title Screen");
            if (hasAudio) featureParts.add("Audio");

            if (!featureParts.isEmpty()) {
                lines.add(Component.literal(String.join(" • ", featureParts)).withStyle(ChatFormatting.DARK_GRAY).getVisualOrderText());
            }

            String rawDesc = packDesc != null ? packDesc.trim() : "";
            if (!rawDesc.isEmpty()) {
                lines.add(Component.empty().getVisualOrderText());
                int maxWrapWidth = 220;
                // Splits on LF or CRLF. Each paragraph is wrapped to 220 pixels separately, and
                // blank paragraphs are kept as empty tooltip lines.
                String[] paragraphs = rawDesc.split("\\r?\\n");

                for (String paragraph : paragraphs) {
                    if (paragraph.trim().isEmpty()) {
                        lines.add(Component.empty().getVisualOrderText());
                    } else {
                        lines.addAll(font.split(Component.literal(paragraph).withStyle(ChatFormatting.WHITE), maxWrapWidth));
                    }
                }
            }
            return lines;
        }

        /**
         * Only the official flag currently produces a badge, so the list is either empty or holds
         * one entry.
         */
        private List<Badge> buildBadges() {
            boolean isOfficial = (remotePack != null) ? remotePack.isOfficial() : localPack.isOfficial();
            List<Badge> badges = new ArrayList<>();
            if (isOfficial) {
                badges.add(new Badge("OFFICIAL", 0xA01D4ED8, 0xC03B82F6, 0xFFFFFFFF, true));
            }
            return badges;
        }

        /**
         * Immutable render data for one badge. The three colours are ARGB ints passed straight to
         * fill, outline and text.
         */
        private static class Badge {
            final String text; final int bgColor, borderColor, textColor; final boolean bold;
            Badge(String text, int bgColor, int borderColor, int textColor, boolean bold) { this.text = text; this.bgColor = bgColor; this.borderColor = borderColor; this.textColor = textColor; this.bold = bold; }
        }
    }
}
