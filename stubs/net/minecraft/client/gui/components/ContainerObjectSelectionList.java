// Stand-in for Minecraft's ContainerObjectSelectionList (the game is not available here): rows
// whose own widgets take the clicks.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.input.MouseButtonEvent;

public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>> extends AbstractSelectionList<E> {
    protected ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(minecraft, width, height, y, itemHeight);
    }

    public abstract static class Entry<E extends Entry<E>> extends AbstractSelectionList.Entry<E> {
        public abstract List<? extends GuiEventListener> children();

        public abstract List<? extends NarratableEntry> narratables();

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
            // The first child that takes the click ends the loop, but this stub sets no focus or
            // dragging, unlike Minecraft's container entries.
            for (GuiEventListener child : children()) {
                if (child.mouseClicked(event, isDoubleClick)) {
                    return true;
                }
            }
            return false;
        }
    }
}
