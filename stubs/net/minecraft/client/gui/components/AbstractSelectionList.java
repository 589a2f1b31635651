// Stand-in for Minecraft's AbstractSelectionList (the game is not available here): rows of
// itemHeight laid out from the top, each row handed its position before it is drawn or clicked.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractWidget {
    protected final Minecraft minecraft;
    protected final int itemHeight;
    protected boolean centerListVertically = true;
    private final List<E> entries = new ArrayList<>();

    protected AbstractSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public List<E> children() {
        return entries;
    }

    protected void clearEntries() {
        entries.clear();
    }

    protected int addEntry(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    public int getRowWidth() {
        return 220;
    }

    public int getRowLeft() {
        return getX() + width / 2 - getRowWidth() / 2;
    }

    public int getRowRight() {
        return getRowLeft() + getRowWidth();
    }

    protected int scrollBarX() {
        return getX() + width - 6;
    }

    /**
     * Row i starts at getY() + 4 + i * itemHeight; with itemHeight 24, rows start at y+4, y+28 and
     * so on. There is no scroll offset, unlike Minecraft, where rows move with the scroll amount.
     */
    private void positionEntries() {
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).setX(getRowLeft());
            entries.get(i).setY(getY() + 4 + i * itemHeight);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        positionEntries();
        for (E entry : entries) {
            // Hover checks only the row's y range in this stub, while Minecraft also requires the
            // pointer inside the row's width.
            boolean hovered = mouseY >= entry.getY() && mouseY < entry.getY() + itemHeight;
            entry.extractContent(graphics, mouseX, mouseY, hovered, partialTick);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        positionEntries();
        for (E entry : entries) {
            if (event.y() >= entry.getY() && event.y() < entry.getY() + itemHeight
                    && entry.mouseClicked(event, isDoubleClick)) {
                return true;
            }
        }
        return false;
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        private int x;
        private int y;

        public int getX() { return x; }
        public int getY() { return y; }
        public void setX(int x) { this.x = x; }
        public void setY(int y) { this.y = y; }

        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick);
    }
}
