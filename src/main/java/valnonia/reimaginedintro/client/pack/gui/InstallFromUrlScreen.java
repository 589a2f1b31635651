/*
 * Shows a prompt where the player types a pack ZIP address, with the install button enabled only
 * while the box holds non-blank text. Pressing it normalizes the text and validates it through
 * OnlinePackRepository. On failure the validation message appears under the buttons; on success
 * the normalized URL goes to the parent screen, which is shown again. Any edit clears a shown
 * error.
 */
package valnonia.reimaginedintro.client.pack.gui;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import valnonia.reimaginedintro.client.pack.online.OnlinePackRepository;

/**
 * Prompts for a direct HTTP(S) URL to an intro pack ZIP.
 */
public class InstallFromUrlScreen extends Screen {
    /**
     * Receives the download request and is the screen returned to on cancel or success.
     */
    private final IntroPackSelectionScreen parent;
    private EditBox urlBox;
    private Button installButton;
    /**
     * Null means no error is drawn; set by tryStartDownload and cleared by every edit.
     */
    private String errorText = null;

    public InstallFromUrlScreen(IntroPackSelectionScreen parent) {
        super(Component.literal("Install Intro Pack from URL"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Caps the box at 340 pixels but keeps a 20-pixel margin on narrow windows, e.g. width 300
        // gives 260.
        int boxWidth = Math.min(340, width - 40);
        int centerX = width / 2;
        int centerY = height / 2;

        urlBox = new EditBox(font, centerX - boxWidth / 2, centerY - 12, boxWidth, 20,
                Component.literal("Pack ZIP URL"));
        urlBox.setMaxLength(1024);
        urlBox.setHint(Component.literal("https://github.com/.../releases/download/.../pack.zip").withStyle(ChatFormatting.GRAY));
        urlBox.setResponder(text -> {
            errorText = null;
            // installButton is assigned after the responder is registered, so this check guards
            // calls made before then.
            if (installButton != null) {
                installButton.active = text != null && !text.trim().isEmpty();
            }
        });
        addRenderableWidget(urlBox);
        setInitialFocus(urlBox);

        // Two buttons split the box width around an 8-pixel gap, e.g. 340 gives 166 each.
        int btnW = (boxWidth - 8) / 2;
        installButton = Button.builder(Component.literal("Download & Install"), b -> tryStartDownload())
                .bounds(centerX - boxWidth / 2, centerY + 18, btnW, 20)
                .build();
        installButton.active = false;
        addRenderableWidget(installButton);
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(centerX - boxWidth / 2 + btnW + 8, centerY + 18, btnW, 20)
                .build());
    }

    private void tryStartDownload() {
        String raw = urlBox.getValue();
        // Validation checks the normalized form, and that same form is what the parent receives.
        String normalized = OnlinePackRepository.normalizeUserUrl(raw);
        try {
            OnlinePackRepository.validateHttpUri(normalized);
        } catch (Exception e) {
            // Exceptions without a message fall back to a generic text.
            errorText = e.getMessage() != null ? e.getMessage() : "Invalid URL";
            return;
        }
        parent.startDirectUrlDownload(normalized);
        Minecraft.getInstance().gui.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        int centerX = width / 2;
        int centerY = height / 2;
        guiGraphics.centeredText(font, title.copy().withStyle(ChatFormatting.BOLD), centerX, centerY - 48, 0xFFFFFFFF);
        guiGraphics.centeredText(font, Component.literal("§7Paste a direct .zip URL (GitHub Releases, raw link, etc.)"), centerX, centerY - 30, 0xFFAAAAAA);
        if (errorText != null) {
            // Drawn at centerY + 46, just below the buttons, which end at centerY + 38.
            guiGraphics.centeredText(font, Component.literal("§c" + errorText), centerX, centerY + 46, 0xFFFF5555);
        }
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }
}
