/*
 * Popup that asks for one category name and returns it through a callback. init centres a fixed
 * 260×96 panel holding a text field preloaded with the default name, plus Done and Cancel buttons.
 * Done trims the text and calls onConfirm only if something is left. Done and Cancel both go back
 * to the parent screen. The panel position is worked out in init and reused when the panel and the
 * prompt are drawn.
 */
package net.syredor.luna_npc.client.screen;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** Single-line popup asking for a model category. */
public class NameCategoryScreen extends LunaScreen {

    private static final int PANEL_WIDTH = 260;
    private static final int PANEL_HEIGHT = 96;
    private static final Component PROMPT =
        Component.translatable("gui.luna_npc.model_picker.name_prompt");

    private final Screen parent;
    private final String defaultName;
    private final Consumer<String> onConfirm;
    private EditBox nameField;
    private int panelX;
    private int panelY;

    public NameCategoryScreen(Screen parent, String defaultName, Consumer<String> onConfirm) {
        super(Component.translatable("gui.luna_npc.model_picker.name_title"));
        this.parent = parent;
        this.defaultName = defaultName;
        this.onConfirm = onConfirm;
    }

    @Override
    protected void init() {
        // Centring is redone on each init, so a resize moves the panel too; for example, with a
        // 400 px wide screen, panelX = (400 - 260) / 2 = 70.
        panelX = (width - PANEL_WIDTH) / 2;
        panelY = (height - PANEL_HEIGHT) / 2;
        // The 20 px inset on both sides plus the 220 px field adds up to exactly PANEL_WIDTH (20 +
        // 220 + 20 = 260).
        nameField = addRenderableWidget(new EditBox(font, panelX + 20, panelY + 34, 220, 20, Component.empty()));
        nameField.setMaxLength(32);
        nameField.setValue(defaultName);
        setInitialFocus(nameField);

        // The button row starts 26 px above the panel bottom, so 20 px buttons leave a 6 px margin
        // below them.
        int buttonY = panelY + PANEL_HEIGHT - 26;
        int buttonWidth = 115;
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> confirm())
            .bounds(panelX + 10, buttonY, buttonWidth, 20)
            .build());
        // Cancel is right-aligned at panelX + 260 - 10 - 115 = panelX + 135. Done ends at panelX +
        // 125, which leaves a 10 px gap between the two buttons.
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
            .bounds(panelX + PANEL_WIDTH - 10 - buttonWidth, buttonY, buttonWidth, 20)
            .build());
    }

    private void confirm() {
        String value = nameField.getValue().trim();
        // Empty or whitespace-only input skips the callback, but the screen still returns to the
        // parent, so it acts like Cancel.
        if (!value.isEmpty()) {
            onConfirm.accept(value);
        }
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        titledPanel(graphics, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT, title);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // The prompt is placed 12 px above the field, which starts at panelY + 34.
        graphics.text(font, PROMPT, panelX + 20, panelY + 22, 0xFFC8C8D0);
    }
}
