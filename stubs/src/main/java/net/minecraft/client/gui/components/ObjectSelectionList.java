// Stand-in for the host's ObjectSelectionList: written from luna_npc's calls, not the real class.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A scrolling list of rows of one height, centred in the list's width. Rows start 4 px below the
 * top; a click on a row selects it and then passes the click to the row.
 */
public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    private static final int TOP_PADDING = 4;
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> entries = new ArrayList<>();
    private E selected;
    private double scrollAmount;

    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public List<E> children() {
        return Collections.unmodifiableList(entries);
    }

    protected int addEntry(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    protected void clearEntries() {
        entries.clear();
        selected = null;
    }

    public void setSelected(E entry) {
        this.selected = entry;
    }

    public E getSelected() {
        return selected;
    }

    public int getRowWidth() {
        return 220;
    }

    public int getRowLeft() {
        return getX() + width / 2 - getRowWidth() / 2 + 2;
    }

    /** Top of the row at index, after scrolling. */
    public int getRowTop(int index) {
        return getY() + TOP_PADDING - (int) scrollAmount + index * itemHeight;
    }

    protected int scrollBarX() {
        return getX() + width - 6;
    }

    public double scrollAmount() {
        return scrollAmount;
    }

    public int maxScrollAmount() {
        return Math.max(0, entries.size() * itemHeight + TOP_PADDING - height);
    }

    public void setScrollAmount(double amount) {
        scrollAmount = Math.clamp(amount, 0.0, maxScrollAmount());
    }

    protected void centerScrollOn(E entry) {
        int index = entries.indexOf(entry);
        setScrollAmount(index * itemHeight + itemHeight / 2.0 - height / 2.0);
    }

    /** The row under the mouse, or null. */
    public E getEntryAtPosition(double mouseX, double mouseY) {
        if (!isMouseOver(mouseX, mouseY) || mouseX < getRowLeft() - 2 || mouseX > getRowLeft() + getRowWidth()) {
            return null;
        }
        int offset = (int) Math.floor(mouseY - getY() - TOP_PADDING + scrollAmount);
        int index = Math.floorDiv(offset, itemHeight);
        return offset >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    /**
     * Clicks on the scroll bar are not handled and dragging does nothing, while the game's list
     * scrolls when its scroll bar is clicked or dragged.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!active || !visible || !isValidClickButton(event.buttonInfo())) {
            return false;
        }
        E entry = getEntryAtPosition(event.x(), event.y());
        if (entry == null) {
            return isMouseOver(event.x(), event.y());
        }
        setSelected(entry);
        entry.mouseClicked(event, doubleClick);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        setScrollAmount(scrollAmount - scrollY * itemHeight / 2.0);
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractListBackground(graphics);
        graphics.enableScissor(getX(), getY(), getX() + width, getY() + height);
        for (int i = 0; i < entries.size(); i++) {
            E entry = entries.get(i);
            int top = getRowTop(i);
            entry.place(getRowLeft(), top, getRowWidth(), itemHeight);
            if (top + itemHeight > getY() && top < getY() + height) {
                boolean hovered = getEntryAtPosition(mouseX, mouseY) == entry;
                entry.extractContent(graphics, mouseX, mouseY, hovered, partialTick);
            }
        }
        graphics.disableScissor();
        extractListSeparators(graphics);
    }

    protected void extractListBackground(GuiGraphicsExtractor graphics) {
    }

    protected void extractListSeparators(GuiGraphicsExtractor graphics) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }

    /** One row; knows where it was last laid out. */
    public abstract static class Entry<E extends Entry<E>> {
        private int x;
        private int y;
        private int width;
        private int height;

        void place(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered,
                float partialTick);

        public abstract Component getNarration();

        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            return false;
        }

        public int getContentX() {
            return x;
        }

        public int getContentYMiddle() {
            return y + (height - 4) / 2;
        }
    }
}
