package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A small always-centred confirm dialog: a multi-line explanation rendered with word wrap,
 * then a Confirm / Cancel row of equal-width buttons.
 *
 * <p>The panel sizes itself to its content: a fixed panel width, the line count drives the
 * panel height. Lines wrap through {@code Font.split} so a long message doesn't spill past
 * the dialog edges.</p>
 *
 * <p>{@link #onConfirm} runs before the screen closes; closing clears the current screen
 * rather than returning to a parent.</p>
 */
public class ConfirmScreen extends LunaScreen {

    private static final int PANEL_WIDTH = 280;
    private static final int LINE_HEIGHT = 12;
    private static final int TEXT_INSET = 14;
    private static final int BUTTON_HEIGHT = 20;
    private static final int CONFIRM_INSET = 10;

    private final List<Component> lines;
    private final Component confirmLabel;
    private final Runnable onConfirm;
    private final List<FormattedCharSequence> wrapped = new ArrayList<>();
    private int panelX;
    private int panelY;
    private int panelHeight;

    public ConfirmScreen(Component title, List<Component> lines, Component confirmLabel,
            Runnable onConfirm) {
        super(title);
        // The copy means later changes to the caller's list do not alter the dialog. List.copyOf
        // also rejects a null list or null lines.
        this.lines = List.copyOf(lines);
        this.confirmLabel = confirmLabel;
        this.onConfirm = onConfirm;
    }

    @Override
    protected void init() {
        // init runs again when the window is resized. Clearing first keeps the wrapped lines from
        // being added twice.
        wrapped.clear();
        for (Component line : lines) {
            // The wrap width is 280 - 2 * 14 = 252 px.
            wrapped.addAll(font.split(line, PANEL_WIDTH - TEXT_INSET * 2));
        }
        int textHeight = wrapped.size() * LINE_HEIGHT;
        // With 3 wrapped lines the height is 14 + 14 + 36 + 14 + 20 = 98 px. With no lines it is
        // 62 px.
        panelHeight = TEXT_INSET + 14 + textHeight + 14 + BUTTON_HEIGHT;
        panelX = (this.width - PANEL_WIDTH) / 2;
        panelY = (this.height - panelHeight) / 2;

        int buttonsY = panelY + panelHeight - BUTTON_HEIGHT - 10;
        // Two buttons with a 10 px gap sit between 10 px insets: (280 - 20 - 10) / 2 = 125 px
        // each.
        int buttonWidth = (PANEL_WIDTH - CONFIRM_INSET * 2 - 10) / 2;

        addRenderableWidget(Button.builder(confirmLabel, b -> {
            // The confirm action runs first. Any screen it opens is then cleared by onClose.
            onConfirm.run();
            onClose();
        }).bounds(panelX + CONFIRM_INSET, buttonsY, buttonWidth, BUTTON_HEIGHT).build());

        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
        .bounds(panelX + PANEL_WIDTH - CONFIRM_INSET - buttonWidth, buttonsY, buttonWidth, BUTTON_HEIGHT).build());
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        titledPanel(graphics, panelX, panelY, PANEL_WIDTH, panelHeight, this.title);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int centreX = panelX + PANEL_WIDTH / 2;
        int y = panelY + TEXT_INSET + 10;
        for (FormattedCharSequence line : wrapped) {
            // Each wrapped line is centred on its own width.
            graphics.text(font, line, centreX - font.width(line) / 2, y, -3618608);
            y += LINE_HEIGHT;
        }
    }

    @Override
    public void onClose() {
        // Clears the screen entirely rather than returning to a parent.
        Minecraft.getInstance().setScreenAndShow(null);
    }
}
