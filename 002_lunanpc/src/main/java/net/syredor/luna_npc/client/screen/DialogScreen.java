/*
 * Shows an NPC's line and its lettered choices in a client-side modal, and sends the picked choice
 * to the server. The constructor or apply stores the payload's text and choices. init wraps the
 * text and places the speaker panel above a fixed-height choices panel, adding a Close button only
 * when there are no choices. Clicks and wheel steps map to a choice through rowIndexAt and
 * scrollOffset, and drawing uses the same row geometry, so hit-testing and rendering stay aligned.
 */
package net.syredor.luna_npc.client.screen;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.syredor.luna_npc.network.DialogChoiceLine;
import net.syredor.luna_npc.network.DialogChoicePayload;
import net.syredor.luna_npc.network.DialogOpenPayload;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Modal dialog rendered on the client. Built from a {@link DialogOpenPayload}, shows the
 * speaker line, and (when there are choices) displays a scrollable picker; when there are
 * none, falls back to a plain Close button.
 */
public class DialogScreen extends LunaScreen {
    private static final int PANEL_WIDTH = 300;
    private static final int LINE_HEIGHT = 10;
    private static final int PAD = 6;
    private static final int GAP = 6;
    private static final int TITLE_GAP = 22;
    private static final int MAX_SPEAKER_LINES = 14;

    private static final int VISIBLE_ROWS = 5;
    private static final int ROW_H = 16;
    private static final int ROW_GAP = 2;
    /**
     * Five rows take 5*16 + 4*2 = 88 pixels, and PAD above and below brings that to 100.
     */
    private static final int CHOICES_HEIGHT = 100;
    private static final int SCROLLBAR_W = 4;

    private static final int ROW_HOVER = 0x33ffffff;
    private static final int LETTER_COLOR = -7827296;

    /**
     * Identifies the NPC this dialog belongs to. It goes out with every choice, and apply leaves
     * it unchanged.
     */
    private final long lunaId;
    private String speakerLine;
    private List<DialogChoiceLine> choices;

    /**
     * Speaker text wrapped to the panel's inner width; empty until init first runs.
     */
    private List<FormattedCharSequence> speakerLines = List.of();
    private int panelX;
    private int speakerTop;
    private int speakerHeight;
    private int choicesTop;
    /**
     * Index of the first visible choice. mouseScrolled keeps it within 0..maxOffset(), and apply
     * resets it to 0.
     */
    private int scrollOffset;

    public DialogScreen(DialogOpenPayload payload) {
        super(Component.literal(payload.npcName()));
        this.lunaId = payload.lunaId();
        this.speakerLine = payload.speakerLine();
        this.choices = payload.choices();
    }

    public long lunaId() {
        return lunaId;
    }

    /**
     * Replaces the text and choices while keeping lunaId and the title, then rebuildWidgets
     * re-runs init so the wrapping, panel heights and Close button follow the new content.
     */
    public void apply(DialogOpenPayload payload) {
        this.speakerLine = payload.speakerLine();
        this.choices = payload.choices();
        this.scrollOffset = 0;
        rebuildWidgets();
    }

    @Override
    protected void init() {
        this.panelX = this.width / 2 - PANEL_WIDTH / 2;
        // Wraps to PANEL_WIDTH - 2*PAD = 288 pixels so text stays inside the padding.
        this.speakerLines = this.font.split(Component.literal(this.speakerLine), PANEL_WIDTH - 2 * PAD);
        // Reserves at least one line even for empty text, and at most 14. For example, 3 wrapped
        // lines give 3*10 + 12 = 42 pixels.
        int shownLines = Math.min(Math.max(this.speakerLines.size(), 1), MAX_SPEAKER_LINES);
        this.speakerHeight = shownLines * LINE_HEIGHT + 2 * PAD;

        // Centers the 100-pixel choices panel and shifts it 8 pixels down; with a height of 240 it
        // starts at 78.
        this.choicesTop = (this.height - CHOICES_HEIGHT) / 2 + 8;
        // the speaker panel sits directly above the choices panel, below the title
        int speakerBottom = choicesTop - GAP;
        // The speaker panel grows upward from choicesTop - GAP but never above TITLE_GAP. For
        // example, 14 lines (152 pixels) with choicesTop 78 would start at -80, so the top is
        // clamped to 22 and the height shrinks to 50.
        this.speakerTop = Math.max(TITLE_GAP, speakerBottom - speakerHeight);
        this.speakerHeight = speakerBottom - speakerTop;

        if (this.choices.isEmpty()) {
            this.addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.dialog.close"), b -> this.onClose())
                    .bounds(this.width / 2 - 50, choicesTop + 40, 100, 20)
                    .build());
        }
    }

    /**
     * Labels a choice in bijective base 26: 0 gives A, 25 gives Z, and 26 gives AA. The
     * pre-decrement makes n a zero-based digit before both the modulo and the division. For 26, n
     * = 27 yields A and n becomes 1, which yields A again.
     */
    private static String letter(int index) {
        StringBuilder s = new StringBuilder();
        for (int n = index + 1; n > 0; n /= 26) s.insert(0, (char) ('A' + (--n % 26)));
        return s.toString();
    }

    private int maxOffset() {
        // Largest offset that still fills all five rows; 0 when everything fits.
        return Math.max(0, choices.size() - VISIBLE_ROWS);
    }

    private int rowWidth() {
        // Rows lose the scrollbar width plus 2 pixels only when a scrollbar is drawn.
        return PANEL_WIDTH - 2 * PAD - (choices.size() > VISIBLE_ROWS ? SCROLLBAR_W + 2 : 0);
    }

    /**
     * Returns -1 for points outside the row column, in the 2-pixel gap between rows, or on an
     * empty slot past the last choice. The geometry must match extractRows.
     */
    private int rowIndexAt(double mouseX, double mouseY) {
        int x = panelX + PAD;
        if (mouseX < x || mouseX > x + rowWidth()) return -1;
        for (int r = 0; r < VISIBLE_ROWS; r++) {
            int y = choicesTop + PAD + r * (ROW_H + ROW_GAP);
            if (mouseY >= y && mouseY < y + ROW_H) {
                int i = scrollOffset + r;
                return i < choices.size() ? i : -1;
            }
        }
        return -1;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A click on a disabled choice is still consumed here, so it never reaches other widgets.
        int i = rowIndexAt(event.x(), event.y());
        if (i >= 0) {
            onChoice(choices.get(i));
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (choices.size() > VISIBLE_ROWS && mouseX >= panelX && mouseX <= panelX + PANEL_WIDTH
                && mouseY >= choicesTop && mouseY <= choicesTop + CHOICES_HEIGHT) {
            // signum makes each wheel step move exactly one row. Positive scrollY moves toward the
            // first choice.
            scrollOffset = Math.clamp(scrollOffset - (int) Math.signum(scrollY), 0, maxOffset());
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void onChoice(DialogChoiceLine choice) {
        // Disabled choices send nothing. The payload carries the choice's own choiceIndex, not its
        // list position.
        if (choice.enabled()) ClientPlayNetworking.send(new DialogChoicePayload(lunaId, choice.choiceIndex()));
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor g) {
        this.panel(g, panelX, speakerTop, PANEL_WIDTH, speakerHeight);
        this.panel(g, panelX, choicesTop, PANEL_WIDTH, CHOICES_HEIGHT);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        this.screenTitle(g);

        // Draws at most 14 lines, and no more than fit in the speaker panel after the top clamp.
        int shown = Math.min(this.speakerLines.size(),
                Math.min(MAX_SPEAKER_LINES, (speakerHeight - 2 * PAD) / LINE_HEIGHT));
        int y = speakerTop + PAD;
        for (int i = 0; i < shown; i++) {
            g.text(this.font, this.speakerLines.get(i), panelX + PAD, y, -3618608);
            y += LINE_HEIGHT;
        }

        if (choices.isEmpty()) {
            return; // no choices: only the Close button is shown
        }
        extractRows(g, mouseX, mouseY);
        if (choices.size() > VISIBLE_ROWS) extractScrollbar(g);
    }

    private void extractRows(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int x = panelX + PAD;
        int w = rowWidth();
        int hovered = rowIndexAt(mouseX, mouseY);
        for (int r = 0; r < VISIBLE_ROWS; r++) {
            int i = scrollOffset + r;
            if (i >= choices.size()) break;
            DialogChoiceLine c = choices.get(i);
            int y = choicesTop + PAD + r * (ROW_H + ROW_GAP);
            // The hover fill is drawn only for enabled rows, inset one pixel inside the outline.
            if (i == hovered && c.enabled()) g.fill(x + 1, y + 1, x + w - 1, y + ROW_H - 1, ROW_HOVER);
            g.outline(x, y, w, ROW_H, -10855832);
            int ty = y + 4;
            // Uses the absolute index i, so a letter stays with its choice while scrolling.
            g.text(this.font, Component.literal(letter(i)), x + PAD, ty, LETTER_COLOR);
            // Disabled choices, choices that end the talk, and all other choices each get their
            // own color.
            int color = !c.enabled() ? -11908523 : (c.endsTalk() ? -2047904 : 0xFFFFFFFF);
            g.text(this.font, Component.literal(c.text()), x + PAD + 18, ty, color);
        }
    }

    private void extractScrollbar(GuiGraphicsExtractor g) {
        int trackX = panelX + PANEL_WIDTH - PAD - SCROLLBAR_W;
        int trackTop = choicesTop + PAD;
        int trackHeight = CHOICES_HEIGHT - 2 * PAD;
        // The thumb shows the visible share of the list, with a 12-pixel minimum. For example, 8
        // choices on the 88-pixel track give 88*5/8 = 55.
        int thumbHeight = Math.max(12, trackHeight * VISIBLE_ROWS / choices.size());
        // maxOffset() is at least 1 here because this only runs with more than five choices. With
        // 8 choices at offset 3, the thumb starts 33 pixels down and ends flush with the track.
        int thumbTop = trackTop + (trackHeight - thumbHeight) * scrollOffset / maxOffset();
        g.fill(trackX, trackTop, trackX + SCROLLBAR_W, trackTop + trackHeight, -10855832);
        g.fill(trackX, thumbTop, trackX + SCROLLBAR_W, thumbTop + thumbHeight, -2047904);
    }
}
