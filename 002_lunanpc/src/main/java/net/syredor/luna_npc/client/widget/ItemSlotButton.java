/*
 * An 18-pixel square slot that draws an item stack with an optional overlay string and passes left
 * or right presses to a handler supplied by the caller. The setters for stack, overlay text and
 * selection only store state, and the next render pass reads it.
 */
package net.syredor.luna_npc.client.widget;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class ItemSlotButton extends AbstractWidget {

    public static final int SIZE = 18;

    private static final int BACKGROUND_COLOR = 0xFF373737;
    private static final int BORDER_COLOR = 0xFF8B8B8B;
    private static final int SELECTED_BORDER_COLOR = 0xFFFFD700;
    private final Consumer<MouseButtonEvent> onPress;
    /**
     * Starts as EMPTY, so rendering skips the item until setStack supplies one.
     */
    private ItemStack stack = ItemStack.EMPTY;
    private String overlayText;
    private boolean selected;

    public ItemSlotButton(final int x, final int y, final Component narration, final Consumer<MouseButtonEvent> onPress) {
        super(x, y, SIZE, SIZE, narration);
        this.onPress = onPress;
    }

    public void setStack(final ItemStack stack) {
        this.stack = stack;
    }

    public void setOverlayText(final String overlayText) {
        this.overlayText = overlayText;
    }

    public void setSelected(final boolean selected) {
        this.selected = selected;
    }

    @Override
    protected boolean isValidClickButton(final MouseButtonInfo buttonInfo) {
        // Accepts buttons 0 and 1 (left and right), so right-clicks also reach onPress.
        return buttonInfo.button() == 0 || buttonInfo.button() == 1;
    }

    @Override
    public void onClick(final MouseButtonEvent event, final boolean doubleClick) {
        // The event is passed on whole, so the handler can read which button was pressed.
        this.onPress.accept(event);
    }

    @Override
    protected void extractWidgetRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        graphics.fill(this.getX(), this.getY(), this.getX() + SIZE, this.getY() + SIZE, BACKGROUND_COLOR);
        // Border priority: a selected slot is gold, an active hovered one is white, and anything
        // else is grey.
        graphics.outline(this.getX(), this.getY(), SIZE, SIZE, this.selected ? SELECTED_BORDER_COLOR : this.active && this.isHovered() ? 0xFFFFFFFF : BORDER_COLOR);

        if (!this.stack.isEmpty()) {
            // The item is inset by 1 pixel so the 16-pixel item sits inside the 1-pixel outline of
            // the 18-pixel slot.
            graphics.item(this.stack, this.getX() + 1, this.getY() + 1);
            graphics.itemDecorations(Minecraft.getInstance().font, this.stack, this.getX() + 1, this.getY() + 1, this.overlayText);
        }

        // Inactive slots get a translucent dark layer drawn last, which covers the item but leaves
        // the border visible.
        if (!this.active) {
            graphics.fill(this.getX() + 1, this.getY() + 1, this.getX() + SIZE - 1, this.getY() + SIZE - 1, 0xAA0A0A0A);
        }
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }
}
