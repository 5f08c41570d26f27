package net.syredor.luna_npc.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * The modal for one gear slot of {@link CreateNpcScreen}.
 *
 * <p>The panel has a fixed pixel size and is centred on the screen. It shows the slot's
 * current item enlarged at the top, and buttons to <b>Choose Item</b>, <b>Enchant Item</b>
 * and, when a clear action is given, <b>Clear</b>. Each button runs the callback it was
 * given; <b>Cancel</b> returns to the parent screen.
 */
public class SlotActionScreen extends LunaScreen {
    private static final int PANEL_WIDTH = 180;
    private static final int BUTTON_WIDTH = 152;
    private static final int BUTTON_HEIGHT = 20;
    private static final int FIRST_BUTTON_Y = 58;
    private static final int BUTTON_PITCH = 24;

    /** The preview item is drawn at this fixed scale. */
    private static final float ITEM_SCALE = 2.5F;

    private final Screen parent;
    private final ItemStack preview;
    private final Component slotName;
    private final Runnable onChoose;
    private final Runnable onEnchant;
    private final Runnable onClear;

    /**
     * @param onChoose called when "Choose Item" is pressed
     * @param onEnchant called when "Enchant Item" is pressed
     * @param onClear  called when "Clear" is pressed, or {@code null} to hide the button
     */
    public SlotActionScreen(Screen parent, ItemStack preview, Component slotName,
                            Runnable onChoose, Runnable onEnchant, Runnable onClear) {
        super(slotName);
        this.parent = parent;
        this.preview = preview;
        this.slotName = slotName;
        this.onChoose = onChoose;
        this.onEnchant = onEnchant;
        this.onClear = onClear;
    }

    private int buttonCount() {
        // Choose, Enchant and Cancel always; Clear only when a clear action was given.
        return onClear == null ? 3 : 4;
    }

    private int panelHeight() {
        // Three buttons give 58 + 72 + 12 = 142 px; with Clear the height is 166 px.
        return FIRST_BUTTON_Y + buttonCount() * BUTTON_PITCH + 12;
    }

    private int panelX() {
        return this.width / 2 - PANEL_WIDTH / 2;
    }

    private int panelY() {
        return this.height / 2 - panelHeight() / 2;
    }

    @Override
    protected void init() {
        int buttonX = this.width / 2 - BUTTON_WIDTH / 2;
        // The first button starts 58 px below the panel top, leaving room for the title and the
        // enlarged preview.
        int y = panelY() + FIRST_BUTTON_Y;
        addRenderableWidget(Button.builder(
                Component.translatable("gui.luna_npc.create_npc.slot_choose"),
                button -> onChoose.run()).bounds(buttonX, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        y += BUTTON_PITCH;
        addRenderableWidget(Button.builder(
                Component.translatable("gui.luna_npc.create_npc.slot_enchant"),
                button -> onEnchant.run()).bounds(buttonX, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        if (onClear != null) {
            // Clear goes between Enchant and Cancel, which pushes Cancel down one pitch.
            y += BUTTON_PITCH;
            addRenderableWidget(Button.builder(
                    Component.translatable("gui.luna_npc.item_picker.clear"),
                    button -> onClear.run()).bounds(buttonX, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        }
        y += BUTTON_PITCH;
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
                .bounds(buttonX, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        // Titled modal: the slot name caps the panel, the buttons stack beneath it.
        titledPanel(graphics, panelX(), panelY(), PANEL_WIDTH, panelHeight(), slotName);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (!preview.isEmpty()) {
            int cx = this.width / 2;
            // The preview is centred 36 px below the panel top, in the space above the buttons.
            int cy = panelY() + 36;
            graphics.pose().pushMatrix();
            graphics.pose().translate(cx, cy);
            graphics.pose().scale(ITEM_SCALE);
            // Drawing the 16 px item at -8,-8 after translating centres it on (cx, cy). At scale
            // 2.5 it covers 40 × 40 px.
            graphics.item(preview, -8, -8);
            graphics.pose().popMatrix();
        }
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreenAndShow(parent);
    }
}
