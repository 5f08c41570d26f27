package net.syredor.luna_npc.client.widget;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * One cell of the editor's colour picker: a flat, outlined colour square. Gold outline for the
 * currently applied colour, white outline while hovered, and a translucent dark wash once disabled.
 */
public class ColorSwatchButton extends AbstractWidget {
    public static final int SIZE = 16;

    private static final int SELECTED_BORDER_COLOR = 0xFFFFD700;
    private static final int BORDER_COLOR = 0xFF8B8B8B;

    private final int color;
    private final Runnable onPress;
    /**
     * Set only by the caller. Clicking runs onPress and leaves this flag alone.
     */
    private boolean selected;

    public ColorSwatchButton(int x, int y, int color, Component narration, Runnable onPress) {
        super(x, y, SIZE, SIZE, narration);
        this.color = color;
        this.onPress = onPress;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        this.onPress.run();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + SIZE, getY() + SIZE, this.color);

        // Outline by priority: applied colour gold, hover white, otherwise grey.
        int borderColor;
        // The applied colour keeps its gold outline even when disabled or hovered.
        if (this.selected) {
            borderColor = SELECTED_BORDER_COLOR;
        } else if (this.active && this.isHovered()) {
            borderColor = 0xFFFFFFFF;
        } else {
            borderColor = BORDER_COLOR;
        }
        graphics.outline(getX(), getY(), SIZE, SIZE, borderColor);

        // Dark translucent wash when disabled.
        if (!this.active) {
            // Inset by 1 px so the outline stays visible; alpha 0xAA lets the colour show through.
            graphics.fill(getX() + 1, getY() + 1, getX() + SIZE - 1, getY() + SIZE - 1, 0xAA0A0A0A);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }
}
