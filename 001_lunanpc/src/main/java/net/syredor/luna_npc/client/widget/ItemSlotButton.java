/*
 * A fixed 18-pixel square slot that draws an item stack with a state-dependent border, and passes
 * right-button and button-4 clicks to a callback given at construction. Callers push the stack,
 * overlay text and selection flag through the setters. Each render reads them, so a change shows
 * on the next frame.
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
import org.lwjgl.glfw.GLFW;

/**
 * 18x18 的物品格按钮.
 *
 * <p>只响应右键和第 4 键，点击交给回调处理.
 */
public class ItemSlotButton extends AbstractWidget {
    public static final int SIZE = 18;
    /**
     * 空格内衬.
     */
    private static final int BACKGROUND_COLOR = 0xFF373737;
    private static final int BORDER_COLOR = 0xFF8B8B8B;
    private static final int SELECTED_BORDER_COLOR = 0xFFFFD700;
    /**
     * Gets the raw mouse event, so the callback can tell the right button from button 4 by its
     * button info.
     */
    private final Consumer<MouseButtonEvent> onPress;

    private ItemStack stack = ItemStack.EMPTY;
    /**
     * 或 {@code null}.
     */
    private String overlayText;
    private boolean selected;

    public ItemSlotButton(int x, int y, Component narration, Consumer<MouseButtonEvent> onPress) {
        super(x, y, SIZE, SIZE, narration);
        this.onPress = onPress;
    }

    public void setStack(ItemStack stack) {
        this.stack = stack;
    }

    public void setOverlayText(String overlayText) {
        this.overlayText = overlayText;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    protected boolean isValidClickButton(MouseButtonInfo buttonInfo) {
        // Left clicks fail this check, so they never reach onClick or the callback.
        return buttonInfo.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT || buttonInfo.button() == GLFW.GLFW_MOUSE_BUTTON_4;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        this.onPress.accept(event);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(this.getX(), this.getY(), this.getX() + SIZE, this.getY() + SIZE, BACKGROUND_COLOR);
        // Selection outranks hover: a selected slot stays gold even under the cursor, and an
        // inactive slot never turns white.
        int borderColor = this.selected
            ? SELECTED_BORDER_COLOR
            : this.active && this.isHovered() ? 0xFFFFFFFF : BORDER_COLOR;
        graphics.outline(this.getX(), this.getY(), SIZE, SIZE, borderColor);

        if (!this.stack.isEmpty()) {
            // 物品画在边框内侧 (x + 1, y + 1).
            graphics.item(this.stack, this.getX() + 1, this.getY() + 1);
            // overlayText is handed straight to the item decorations, which draw it over the
            // stack.
            graphics.itemDecorations(Minecraft.getInstance().font, this.stack, this.getX() + 1, this.getY() + 1, this.overlayText);
        }

        // 未激活的格加一层半透明遮罩.
        if (!this.active) {
            // The mask covers only the 16x16 inside the border, so the border colour still shows
            // on disabled slots.
            graphics.fill(this.getX() + 1, this.getY() + 1, this.getX() + SIZE - 1, this.getY() + SIZE - 1, 0xAA0A0A0A);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        this.defaultButtonNarrationText(narrationElementOutput);
    }
}
