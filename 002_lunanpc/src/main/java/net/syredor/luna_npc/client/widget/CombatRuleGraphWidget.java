package net.syredor.luna_npc.client.widget;

import java.util.List;
import java.util.Locale;

import net.syredor.luna_npc.api.NpcCombatRule;
import net.syredor.luna_npc.api.NpcCombatTriggerType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/**
 * The combat editor's graph: rules as draggable cards on a pannable/zoomable canvas.
 *
 * <p>Cards are positioned by their rule's stored {@code graphX}/{@code graphY} (world coordinates).
 * Drag a card = move it, drag empty canvas = pan, wheel = zoom around the cursor, click a card =
 * select, click empty canvas without dragging = deselect. {@link #selectAndFocus} centres the view
 * on a rule.
 */
public class CombatRuleGraphWidget extends AbstractWidget {
    /** World width of a rule card. */
    public static final int BOX_WIDTH = 98;
    private static final int HEADER_H = 12;
    private static final int BOX_HEIGHT = 40;

    private static final float MIN_ZOOM = 0.35f;
    private static final float MAX_ZOOM = 2f;
    private static final float DEFAULT_ZOOM = 0.9f;
    /** World-space grid spacing; drawn in screen space and skipped when too small. */
    private static final int GRID_STEP = 48;
    /** A press+release travelling less than this counts as a click, not a pan. */
    private static final int CLICK_SLOP = 4;

    private static final int CANVAS_BG = 0xFF15151B;
    private static final int GRID_COLOR = 0xFF20202A;
    private static final int BOX_FILL = 0xFF20202A;
    private static final int BOX_BORDER = 0xFF54545F;
    private static final int GOLD = 0xFFE0C060;
    private static final int TEXT_COLOR = 0xFFEDEDF2;
    private static final int MUTED_COLOR = 0xFF9A9AA6;

    /** Header tones per trigger category. */
    private static final int CAT_LIFECYCLE = 0xFF3C4E78;
    private static final int CAT_TIMING = 0xFF2F6E6A;
    private static final int CAT_HEALTH = 0xFF8A4A5E;
    private static final int CAT_DAMAGE = 0xFF8A6A2E;
    private static final int CAT_ADDS = 0xFF3E7A44;
    private static final int CAT_CONTROL = 0xFF5E4A86;

    /**
     * The caller's list, edited in place: dragging a card replaces its rule at the same index.
     * Selection and press state are indices into this list, so reordering it shifts them.
     */
    private final List<NpcCombatRule> rules;
    private final Runnable onSelectionChanged;

    /** World coordinates of the canvas's top-left corner. */
    private double viewX;
    private double viewY;
    private float zoom = DEFAULT_ZOOM;
    /** Screen pixels of the bottom band outside the canvas (the editor's bottom bar). */
    private int bottomInset;

    /**
     * May point past the end of the list after removals; selectedIndex() reports -1 in that case.
     */
    private int selectedIndex = -1;
    private int pressedIndex = -1;
    private boolean panning;
    /** Where the pressed card sat relative to the grab point, in world units (drag doesn't teleport). */
    private double grabOffsetX;
    private double grabOffsetY;
    /**
     * Sum of |dx| + |dy| over the whole press, not net displacement, so moving away and back still
     * counts as a pan.
     */
    private double dragAccumulated;

    public CombatRuleGraphWidget(int x, int y, int width, int height, List<NpcCombatRule> rules, Runnable onSelectionChanged) {
        super(x, y, width, height, Component.empty());
        this.rules = rules;
        this.onSelectionChanged = onSelectionChanged;
    }

    public int selectedIndex() {
        return this.selectedIndex >= 0 && this.selectedIndex < this.rules.size() ? this.selectedIndex : -1;
    }

    public double viewX() {
        return this.viewX;
    }

    public double viewY() {
        return this.viewY;
    }

    public float zoom() {
        return this.zoom;
    }

    /** Restore a previously saved view. */
    public void setView(double x, double y, float z) {
        // Zoom is taken as given, without the wheel's 0.35–2 clamp, and no callback fires.
        this.viewX = x;
        this.viewY = y;
        this.zoom = z;
    }

    /** Screen pixels at the bottom kept clear of the canvas (the pinned bottom bar); the mouse is not
     * over the widget there and centring uses only the visible part. */
    public void setBottomInset(int inset) {
        // A negative inset becomes 0.
        this.bottomInset = Math.max(0, inset);
    }

    /**
     * Unlike deselect and selectAndFocus, this neither checks the range nor fires
     * onSelectionChanged.
     */
    public void setSelection(int index) {
        this.selectedIndex = index;
    }

    public void deselect() {
        this.selectedIndex = -1;
        this.onSelectionChanged.run();
    }

    /** The visible canvas area's bottom edge (the bottom bar excluded). */
    private int effectiveBottom() {
        return this.getY() + this.getHeight() - this.bottomInset;
    }

    /** World corner for a new card centred in the visible canvas. */
    public int newRuleX() {
        // Example: width 400 at zoom 0.8 shows 500 world units. (500 - 98) / 2 = 201, so the
        // card's corner is at viewX + 201.
        return (int) Math.round(this.viewX + (this.getWidth() / this.zoom - BOX_WIDTH) / 2);
    }

    /**
     * Same centring, but over the visible height with the bottom inset excluded.
     */
    public int newRuleY() {
        return (int) Math.round(this.viewY + ((this.effectiveBottom() - this.getY()) / this.zoom - BOX_HEIGHT) / 2);
    }

    /** Select a rule and centre the view on its card. */
    public void selectAndFocus(int index) {
        this.selectedIndex = index;
        // An out-of-range index is still stored and the callback still runs; only the view stays
        // put.
        if (index >= 0 && index < this.rules.size()) {
            // Example: a card at graphX 100 with width 400 and zoom 1 gives viewX = 100 + 49 - 200
            // = -51, which puts the card's centre 200 px into the canvas.
            NpcCombatRule rule = this.rules.get(index);
            // viewX/Y is the top-left corner: offset the card's centre by half the visible canvas.
            this.viewX = rule.graphX() + BOX_WIDTH / 2.0 - this.getWidth() / this.zoom / 2;
            this.viewY = rule.graphY() + BOX_HEIGHT / 2.0 - (this.effectiveBottom() - this.getY()) / this.zoom / 2;
        }
        this.onSelectionChanged.run();
    }

    private int screenX(double worldX) {
        return this.getX() + (int) Math.round((worldX - this.viewX) * this.zoom);
    }

    private int screenY(double worldY) {
        return this.getY() + (int) Math.round((worldY - this.viewY) * this.zoom);
    }

    private double worldX(double screenX) {
        return this.viewX + (screenX - this.getX()) / this.zoom;
    }

    private double worldY(double screenY) {
        return this.viewY + (screenY - this.getY()) / this.zoom;
    }

    /** Screen-space cull: off-canvas cards aren't drawn. */
    private boolean onScreen(NpcCombatRule rule) {
        // Edges count as visible, so a card that just touches the canvas is still drawn.
        int sx = this.screenX(rule.graphX());
        int sy = this.screenY(rule.graphY());
        int width = Math.round(BOX_WIDTH * this.zoom);
        int height = Math.round(BOX_HEIGHT * this.zoom);
        return sx + width >= this.getX() && sx <= this.getX() + this.getWidth() && sy + height >= this.getY() && sy <= this.effectiveBottom();
    }

    /** Topmost (last-drawn) rule under the cursor. */
    private int ruleAt(double screenX, double screenY) {
        double wx = this.worldX(screenX);
        double wy = this.worldY(screenY);
        // Iterates backwards because later rules are drawn on top of earlier ones.
        for (int i = this.rules.size() - 1; i >= 0; i--) {
            NpcCombatRule rule = this.rules.get(i);
            if (wx >= rule.graphX() && wx <= rule.graphX() + BOX_WIDTH && wy >= rule.graphY() && wy <= rule.graphY() + BOX_HEIGHT) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // The right and bottom edges are exclusive and the bottom inset is excluded. The active
        // flag is not checked.
        return this.visible && mouseX >= this.getX() && mouseX < this.getX() + this.getWidth()
                && mouseY >= this.getY() && mouseY < this.effectiveBottom();
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Reset on every press so the click-or-pan test in onRelease sees only this gesture.
        this.dragAccumulated = 0;
        int hit = this.ruleAt(event.x(), event.y());
        if (hit >= 0) {
            this.pressedIndex = hit;
            this.panning = false;
            NpcCombatRule rule = this.rules.get(hit);
            this.grabOffsetX = this.worldX(event.x()) - rule.graphX();
            this.grabOffsetY = this.worldY(event.y()) - rule.graphY();
            // onSelectionChanged fires only when the selection actually changes.
            if (hit != this.selectedIndex) {
                this.selectedIndex = hit;
                this.onSelectionChanged.run();
            }
        } else {
            // Empty canvas: pan. Deselect only happens on a stationary release.
            this.pressedIndex = -1;
            this.panning = true;
        }
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
        this.dragAccumulated += Math.abs(dragX) + Math.abs(dragY);
        if (this.panning) {
            // Divided by zoom so the content tracks the cursor: at zoom 0.5, a 10 px drag shifts
            // the view by 20 world units.
            this.viewX -= dragX / this.zoom;
            this.viewY -= dragY / this.zoom;
        } else if (this.pressedIndex >= 0 && this.pressedIndex < this.rules.size()) {
            // Rounded because rule positions are whole world units.
            int nx = (int) Math.round(this.worldX(event.x()) - this.grabOffsetX);
            int ny = (int) Math.round(this.worldY(event.y()) - this.grabOffsetY);
            this.rules.set(this.pressedIndex, moved(this.rules.get(this.pressedIndex), nx, ny));
        }
    }

    @Override
    public void onRelease(MouseButtonEvent event) {
        // Only a press on empty canvas with under 4 px of total travel deselects; releasing on a
        // card keeps the selection.
        if (this.dragAccumulated < CLICK_SLOP && this.pressedIndex < 0 && this.panning) {
            this.deselect(); // clean empty-canvas click
        }
        this.pressedIndex = -1;
        this.panning = false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!this.isMouseOver(mouseX, mouseY) || scrollY == 0) {
            return false;
        }
        double anchorWorldX = this.worldX(mouseX);
        double anchorWorldY = this.worldY(mouseY);
        // Each wheel step scales by 1.1 or 1/1.1, so from 0.9 it goes to 0.99 in or about 0.818
        // out, clamped to 0.35..2.
        this.zoom = (float) Math.clamp(this.zoom * (scrollY > 0 ? 1.1 : 1 / 1.1), MIN_ZOOM, MAX_ZOOM);
        // Re-anchor so the world point under the cursor stays put.
        this.viewX = anchorWorldX - (mouseX - this.getX()) / this.zoom;
        this.viewY = anchorWorldY - (mouseY - this.getY()) / this.zoom;
        return true;
    }

    private static NpcCombatRule moved(NpcCombatRule rule, int x, int y) {
        // Only the position changes; trigger, conditions, actions, cooldown and once are carried
        // over.
        return new NpcCombatRule(rule.trigger(), rule.conditions(), rule.actions(), rule.cooldownSeconds(), rule.once(), x, y);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int bottom = this.effectiveBottom();
        // Clip to the visible canvas so cards don't paint outside it.
        graphics.enableScissor(this.getX(), this.getY(), this.getX() + this.getWidth(), bottom);
        graphics.fill(this.getX(), this.getY(), this.getX() + this.getWidth(), bottom, CANVAS_BG);

        // Screen-space grid, skipped when the cells get too small.
        int cell = Math.round(GRID_STEP * this.zoom);
        // The default zoom of 0.9 gives 43 px cells, and the wheel's 0.35 floor still gives 17 px.
        // Only a smaller zoom from setView skips the grid.
        if (cell >= 8) {
            // floorMod is never negative, so the first line starts at or left of the canvas edge.
            int gridX0 = this.getX() - Math.floorMod(this.getX() - this.screenX(0), cell);
            for (int x = gridX0; x <= this.getX() + this.getWidth(); x += cell) {
                graphics.fill(x, this.getY(), x + 1, bottom, GRID_COLOR);
            }
            int gridY0 = this.getY() - Math.floorMod(this.getY() - this.screenY(0), cell);
            for (int y = gridY0; y <= bottom; y += cell) {
                graphics.fill(this.getX(), y, this.getX() + this.getWidth(), y + 1, GRID_COLOR);
            }
        }

        this.extractCards(graphics);
        graphics.disableScissor(); // before the border so the outline isn't clipped
        graphics.outline(this.getX(), this.getY(), this.getWidth(), bottom - this.getY(), BOX_BORDER);
    }

    /** Cards with a trigger-category header strip; the selected card is outlined in gold. */
    private void extractCards(GuiGraphicsExtractor graphics) {
        Font font = Minecraft.getInstance().font;
        for (int i = 0; i < this.rules.size(); i++) {
            NpcCombatRule rule = this.rules.get(i);
            if (!this.onScreen(rule)) {
                continue;
            }
            int x = this.screenX(rule.graphX());
            int y = this.screenY(rule.graphY());
            int width = Math.round(BOX_WIDTH * this.zoom);
            int height = Math.round(BOX_HEIGHT * this.zoom);
            boolean selected = i == this.selectedIndex;

            graphics.fill(x, y, x + width, y + height, BOX_FILL);
            // The header sits 1 px inside the card and is at least 3 px tall; at zoom 0.9 it
            // reaches y + 11.
            graphics.fill(x + 1, y + 1, x + width - 1, y + Math.max(3, Math.round(HEADER_H * this.zoom)), categoryColor(rule.trigger().type()));
            graphics.outline(x, y, width, height, selected ? GOLD : BOX_BORDER);

            this.extractCardText(graphics, font, rule, x, y);
        }
    }

    /** Card content drawn through a scale matrix: trigger name, condition/action counts, and a badge
     * line for cooldown/once when present. */
    private void extractCardText(GuiGraphicsExtractor graphics, Font font, NpcCombatRule rule, int x, int y) {
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        // The text below uses unscaled card coordinates, so it shrinks and grows with the card.
        pose.translate(x, y);
        pose.scale(this.zoom, this.zoom);

        String trigger = Component.translatable("gui.luna_npc.combat.trigger." + rule.trigger().type().getSerializedName()).getString();
        // 92 units leaves 3 units of padding on each side of the 98-unit card.
        graphics.text(font, clip(font, trigger, BOX_WIDTH - 6), 3, 2, TEXT_COLOR);

        String counts = "C" + rule.conditions().size() + "  A" + rule.actions().size();
        graphics.text(font, Component.literal(counts), 3, HEADER_H + 2, MUTED_COLOR);

        String badge = badge(rule);
        if (!badge.isEmpty()) {
            // Third line, at y 25 of the 40-unit card.
            graphics.text(font, Component.literal(badge), 3, HEADER_H + 13, GOLD);
        }
        pose.popMatrix();
    }

    private static String badge(NpcCombatRule rule) {
        StringBuilder builder = new StringBuilder();
        if (rule.cooldownSeconds() > 0) {
            // Locale.ROOT keeps a '.' decimal separator, so 2.5 becomes "⟳2.5s". A cooldown of 0
            // or less shows nothing.
            builder.append("⟳").append(String.format(Locale.ROOT, "%.1fs", rule.cooldownSeconds()));
        }
        if (rule.once()) {
            // Two spaces separate the parts, as in "⟳2.5s  1×".
            if (builder.length() > 0) builder.append("  ");
            builder.append("1×");
        }
        return builder.toString();
    }

    private static int categoryColor(NpcCombatTriggerType type) {
        // There is no default: every trigger type must be listed here or the switch no longer
        // compiles.
        return switch (type) {
            case ALWAYS, ON_COMBAT_START, ON_TARGET_LOST, ON_TARGET_ACQUIRED -> CAT_LIFECYCLE;
            case INTERVAL, ON_TIMER_ELAPSED, ON_ENRAGE_TIMER -> CAT_TIMING;
            case ON_HP_CROSSES -> CAT_HEALTH;
            case ON_TOOK_DAMAGE, ON_DEALT_DAMAGE, ON_INTERRUPTED, ON_DAMAGE_BURST -> CAT_DAMAGE;
            case ON_ADD_DIED, ON_ALL_ADDS_DEAD, ON_KILLED_TARGET -> CAT_ADDS;
            case ON_STATUS_APPLIED, ON_TARGET_ACTION, ON_SURROUNDED -> CAT_CONTROL;
        };
    }

    /** Truncates text with an ellipsis so it fits {@code maxWidth} in the given {@link Font}. */
    private static Component clip(Font font, String text, int maxWidth) {
        // Text that already fits is returned as is, with no ellipsis.
        if (font.width(text) <= maxWidth) {
            return Component.literal(text);
        }
        String value = text;
        // Drops one character at a time until the text plus the ellipsis fits. If no characters
        // fit, the result is the ellipsis alone.
        while (!value.isEmpty() && font.width(value + "…") > maxWidth) {
            value = value.substring(0, value.length() - 1);
        }
        return Component.literal(value + "…");
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }

    /** Canvas interaction must not click. */
    @Override
    public void playDownSound(SoundManager soundManager) {
    }
}
