package net.syredor.luna_npc.client.widget;

import java.util.Comparator;
import java.util.List;

import net.syredor.luna_npc.api.NpcAccuracyAnchor;
import net.syredor.luna_npc.api.NpcProjectileSettings;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

/**
 * Draggable editor for the accuracy-vs-distance falloff curve.
 *
 * <p>Points are {@link NpcAccuracyAnchor}s ({@code distance blocks → percent}), evaluated by
 * {@link NpcProjectileSettings#curveAccuracyAt}. The widget renders a small track strip at the top
 * (one handle per anchor; dragging a handle moves the anchor along the distance axis only) and a
 * larger plot area below on a fixed 0–50 block scale. Clicking empty plot area adds an anchor at that
 * distance; clicking an anchor selects it and dragging moves it; {@link #removeSelected} drops the
 * selection.
 *
 * <p>The caller may set an inclusive {@linkplain #setClipBounds clip band}; anything outside it
 * neither hovers, accepts clicks nor draws.
 */
public class AccuracyCurveWidget extends AbstractWidget {
    private static final int TRACK_HEIGHT = 10;
    private static final int TRACK_GAP = 2;
    private static final int HANDLE_WIDTH = 6;
    private static final int POINT_HALF = 2;
    private static final int PICK_RADIUS = 5;
    /** The plot's fixed distance scale in blocks. */
    private static final int MAX_DISTANCE = 50;

    private static final int TRACK_COLOR = 0xFF2B2B2B;
    private static final int GRAPH_BACKGROUND = 0xFF15151B;
    private static final int GRAPH_BORDER = 0xFF5A5A68;
    private static final int GRID_COLOR = 0xFF2A2A34;
    /** Warm gold. */
    private static final int CURVE_COLOR = 0xFFE0C060;
    private static final int POINT_OUTLINE = 0xFF000000;
    private static final int SELECTED_OUTLINE = 0xFFFFFFFF;
    private static final int DISABLED_CURVE = 0xFF6A6A72;
    private static final int DISABLED_BORDER = 0xFF3A3A42;

    /**
     * The caller's list, edited in place. Every add or move re-sorts it by distance, and edits
     * never create a second anchor at an occupied distance.
     */
    private final List<NpcAccuracyAnchor> anchors;
    private final Runnable onChanged;
    /** Selected anchor by distance (unique within the list); {@code -1} = none. */
    private int selectedDistance = -1;
    /**
     * Set when the press happens: true if it landed on the track strip, which limits the following
     * drag to the distance axis.
     */
    private boolean draggingFromTrack;
    /** Y band (absolute) outside of which hover/clicks are ignored; see {@link #setClipBounds}. */
    private int clipTop = Integer.MIN_VALUE;
    private int clipBottom = Integer.MAX_VALUE;

    public AccuracyCurveWidget(int x, int y, int width, int height, List<NpcAccuracyAnchor> anchors, Runnable onChanged) {
        super(x, y, width, height, Component.empty());
        this.anchors = anchors;
        this.onChanged = onChanged;
    }

    /** Clip the widget to an absolute Y band (usually a scroll pane's interior); inclusive. */
    public void setClipBounds(int top, int bottom) {
        this.clipTop = top;
        this.clipBottom = bottom;
    }

    /**
     * Null when nothing is selected or when no anchor sits at the selected distance any more.
     */
    public NpcAccuracyAnchor selectedAnchor() {
        for (NpcAccuracyAnchor anchor : anchors) {
            if (anchor.distanceBlocks() == selectedDistance) {
                return anchor;
            }
        }
        return null;
    }

    /**
     * Clears the selection and fires onChanged even when nothing was selected.
     */
    public void removeSelected() {
        anchors.removeIf(anchor -> anchor.distanceBlocks() == selectedDistance);
        selectedDistance = -1;
        onChanged.run();
    }

    /**
     * Inset by half a handle so handles at 0 and 50 blocks stay inside the widget. Example: width
     * 106 gives plotWidth 100, so 0 blocks maps to x+3 and 50 blocks to x+103.
     */
    private int plotLeft() {
        return getX() + HANDLE_WIDTH / 2;
    }

    private int plotWidth() {
        return getWidth() - HANDLE_WIDTH;
    }

    private int graphTop() {
        return getY() + TRACK_HEIGHT + TRACK_GAP;
    }

    private int graphHeight() {
        return getHeight() - TRACK_HEIGHT - TRACK_GAP;
    }

    /**
     * Example with plotWidth 100: 25 blocks maps to plotLeft + 50, and 12.3 blocks maps to
     * plotLeft + 12 after rounding.
     */
    private int distanceToX(float distance) {
        return plotLeft() + Math.round(distance / MAX_DISTANCE * plotWidth());
    }

    /**
     * Uses graphHeight - 1 so 100% lands on the first plot row and 0% on the last. Example: with
     * graphHeight 51, 100% is at graphTop, 50% at +25 and 0% at +50.
     */
    private int percentToY(float percent) {
        return graphTop() + Math.round((100f - percent) / 100f * (graphHeight() - 1));
    }

    /**
     * Inverse of distanceToX, rounded to whole blocks and clamped to 0..50, so presses in the
     * half-handle margins still land on the scale.
     */
    private int xToDistance(double mouseX) {
        return Math.clamp(Math.round((float) (mouseX - plotLeft()) / plotWidth() * MAX_DISTANCE), 0, MAX_DISTANCE);
    }

    /**
     * Inverse of percentToY, clamped to 0..100. Rows above the plot read as 100 and rows below it
     * as 0.
     */
    private int yToPercent(double mouseY) {
        return Math.clamp(100 - Math.round((float) (mouseY - graphTop()) / (graphHeight() - 1) * 100f), 0, 100);
    }

    private boolean withinClip(double mouseY) {
        return mouseY >= clipTop && mouseY <= clipBottom;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // An inactive widget, or the part of it outside the clip band, reports no hover.
        return this.active && this.visible && this.withinClip(mouseY) && super.isMouseOver(mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Reject clicks outside the visible clip band.
        return this.active && this.withinClip(event.y()) && super.mouseClicked(event, doubleClick);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Repeats the mouseClicked guard because onClick is public and can be reached without
        // going through it.
        if (!this.active || !this.withinClip(event.y())) {
            return;
        }

        NpcAccuracyAnchor picked = pickAnchor(event.x(), event.y());
        if (picked != null) {
            selectedDistance = picked.distanceBlocks();
            // Decided by where the press landed, not by which anchor was hit.
            draggingFromTrack = event.y() < graphTop();
            onChanged.run();
            return;
        }

        if (event.y() < graphTop()) {
            return; // missed a handle on the track strip
        }

        // Empty plot area: add (or select) the anchor at this distance.
        int distance = xToDistance(event.x());
        // If an anchor already sits at this rounded distance but is out of pick reach, it is
        // selected unchanged rather than duplicated.
        if (anchorAtDistance(distance) == null) {
            anchors.add(new NpcAccuracyAnchor(distance, yToPercent(event.y())));
            anchors.sort(Comparator.comparingInt(NpcAccuracyAnchor::distanceBlocks));
        }
        selectedDistance = distance;
        draggingFromTrack = false;
        onChanged.run();
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
        if (!this.active) {
            return;
        }
        NpcAccuracyAnchor selected = selectedAnchor();
        if (selected == null) {
            return;
        }
        int distance = xToDistance(event.x());
        NpcAccuracyAnchor occupant = anchorAtDistance(distance);
        // On a collision only the distance stays put; a plot drag still updates the percent.
        if (occupant != null && occupant != selected) {
            distance = selected.distanceBlocks(); // don't collide with another anchor
        }
        // Track-strip drags only move the anchor along the distance axis; plot drags move it in both
        // axes. Outside the clip band the percent follows the band edge.
        int percent = draggingFromTrack
                ? selected.percent()
                : Math.clamp(yToPercent(Math.clamp(event.y(), clipTop, clipBottom)), 0, 100);
        // Records are immutable: replace the anchor and re-sort by distance.
        anchors.remove(selected);
        anchors.add(new NpcAccuracyAnchor(distance, percent));
        anchors.sort(Comparator.comparingInt(NpcAccuracyAnchor::distanceBlocks));
        // Selection is keyed by distance, so it has to follow the moved anchor.
        selectedDistance = distance;
        onChanged.run();
    }

    private NpcAccuracyAnchor anchorAtDistance(int distance) {
        for (NpcAccuracyAnchor anchor : anchors) {
            if (anchor.distanceBlocks() == distance) {
                return anchor;
            }
        }
        return null;
    }

    /** Nearest anchor within pick reach; on the track strip only the horizontal distance counts, in the
     * plot the larger of the two axis distances. */
    private NpcAccuracyAnchor pickAnchor(double mouseX, double mouseY) {
        NpcAccuracyAnchor best = null;
        // Starts one past reach so any anchor within PICK_RADIUS wins. The strict < keeps the
        // earlier anchor on ties.
        double bestDistance = PICK_RADIUS + 1.0;
        for (NpcAccuracyAnchor anchor : anchors) {
            int anchorX = distanceToX(anchor.distanceBlocks());
            // In the plot, a cursor 3 px right of and 4 px below an anchor scores 4, which is
            // within reach.
            double distance = mouseY < this.graphTop()
                    ? Math.abs(mouseX - anchorX)
                    : Math.max(Math.abs(mouseX - anchorX), Math.abs(mouseY - percentToY(anchor.percent())));
            if (distance <= PICK_RADIUS && distance < bestDistance) {
                best = anchor;
                bestDistance = distance;
            }
        }
        return best;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Drawing is clipped to the same band the pointer logic enforces.
        graphics.enableScissor(getX(), Math.max(clipTop, getY()), getX() + getWidth(), Math.min(clipBottom, getY() + getHeight()));
        extractTrack(graphics);
        extractGraph(graphics);
        graphics.disableScissor();
    }

    private void extractTrack(GuiGraphicsExtractor graphics) {
        int curveColor = this.active ? CURVE_COLOR : DISABLED_CURVE;

        // Horizontal track line + one handle per anchor, positioned by its distance.
        int trackTop = getY() + TRACK_HEIGHT / 2 - 2;
        // A 4 px bar centred in the strip: with TRACK_HEIGHT 10 it spans y+3 to y+7.
        graphics.fill(getX(), trackTop, getX() + getWidth(), trackTop + 4, TRACK_COLOR);
        for (NpcAccuracyAnchor anchor : anchors) {
            int left = distanceToX(anchor.distanceBlocks()) - HANDLE_WIDTH / 2;
            graphics.fill(left, getY(), left + HANDLE_WIDTH, getY() + TRACK_HEIGHT, curveColor);
            graphics.outline(left, getY(), HANDLE_WIDTH, TRACK_HEIGHT,
                    this.active && anchor.distanceBlocks() == selectedDistance ? SELECTED_OUTLINE : POINT_OUTLINE);
        }
    }

    private void extractGraph(GuiGraphicsExtractor graphics) {
        int curveColor = this.active ? CURVE_COLOR : DISABLED_CURVE;
        int borderColor = this.active ? GRAPH_BORDER : DISABLED_BORDER;
        int top = graphTop();
        int bottom = top + graphHeight();

        // Plot rect, border and horizontal grid lines at 25/50/75%.
        graphics.fill(getX(), top, getX() + getWidth(), bottom, GRAPH_BACKGROUND);
        graphics.outline(getX(), top, getWidth(), graphHeight(), borderColor);
        for (int percent = 25; percent <= 75; percent += 25) {
            int y = percentToY(percent);
            graphics.fill(getX() + 1, y, getX() + getWidth() - 1, y + 1, GRID_COLOR);
        }

        // Curve one pixel column at a time, spanning the fixed scale.
        int previousY = this.percentToY(NpcProjectileSettings.curveAccuracyAt(anchors, 0f));
        // Runs plotWidth + 1 columns so the last one samples exactly 50 blocks; plotWidth 100
        // samples every 0.5 blocks. Each column fills from the previous y to the current one, so
        // steep drops still draw as a connected line.
        for (int column = 0; column <= plotWidth(); column++) {
            float distance = (float) column / plotWidth() * MAX_DISTANCE;
            int y = this.percentToY(NpcProjectileSettings.curveAccuracyAt(anchors, distance));
            graphics.fill(plotLeft() + column, Math.min(y, previousY), plotLeft() + column + 1, Math.max(y, previousY) + 1, curveColor);
            previousY = y;
        }

        // Anchor points (selected one framed in white).
        for (NpcAccuracyAnchor anchor : anchors) {
            int x = distanceToX(anchor.distanceBlocks());
            int y = percentToY(anchor.percent());
            boolean selected = this.active && anchor.distanceBlocks() == selectedDistance;
            // A normal point is a 5x5 square (half 2); the selected one grows to 7x7.
            int half = selected ? POINT_OUTLINE_HALF_SELECTED : POINT_HALF;
            graphics.fill(x - half, y - half, x + half + 1, y + half + 1, curveColor);
            graphics.outline(x - half, y - half, half * 2 + 1, half * 2 + 1,
                    selected ? SELECTED_OUTLINE : POINT_OUTLINE);
        }
    }

    private static final int POINT_OUTLINE_HALF_SELECTED = POINT_HALF + 1;

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }

    /** Editing a graph must not click. */
    @Override
    public void playDownSound(SoundManager soundManager) {
    }
}
