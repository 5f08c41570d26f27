package net.syredor.luna_npc.client.widget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;

import net.syredor.luna_npc.api.NpcDialogChoice;
import net.syredor.luna_npc.api.NpcDialogNode;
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
 * Pannable, zoomable dialog flow graph.
 * Coordinates below are "world" units (1:1 with the data model's graphX/graphY); screen
 * position = (world - view offset) * zoom + widget origin. Owns node hit-testing, drag, wiring,
 * rendering, panning and zooming; the screen owns the node list (mutated in place) and reacts
 * to the change callbacks.
 */
public class DialogGraphWidget extends AbstractWidget {

    /**
     * World units; every size derived from this scales by zoom when drawn.
     */
    public static final int BOX_WIDTH = 84;
    private static final int HEADER_H = 12;
    private static final int ROW_H = 8;      // height of one port row
    private static final int BOTTOM_PAD = 4;

    private static final float MIN_ZOOM = 0.35F;
    private static final float MAX_ZOOM = 2.0F;
    private static final float DEFAULT_ZOOM = 0.85F;
    private static final int GRID_STEP = 48; // world units between background grid lines
    private static final int CLICK_SLOP = 4; // screen px of movement that still counts as a click

    private static final double PORT_HIT = 6.0;       // world units, port hit radius
    private static final String DEFAULT_CHOICE_TEXT = "Choice";

    // Dark surfaces + single warm gold accent.
    private static final int CANVAS_BG = 0xFF15151B;
    private static final int GRID_COLOR = 0xFF20202A;
    private static final int BOX_FILL = 0xFF20202A;
    private static final int TERMINAL_FILL = 0xFF191922;    // slightly darker body for nodes without choices
    private static final int BOX_HEADER = 0xFF2E2E3A;
    private static final int BOX_BORDER = 0xFF54545F;
    private static final int START_WASH = 0x30E0C060;       // warm wash over the start box body
    private static final int LINE_COLOR = 0xFF6A6A72;
    private static final int GOLD = 0xFFE0C060;              // start ring + selection: gold means "this one"
    private static final int PORT_FILL = 0xFF7A7A86;
    private static final int PORT_MUTED = 0xFF3A3A42;        // untargeted choice outputs + add buttons recede
    private static final int TEXT_COLOR = 0xFFEDEDF2;
    private static final int MUTED_COLOR = 0xFF9A9AA6;

    /**
     * Called from a wire drop on empty canvas; the returned id is what the new choice is wired to.
     */
    public interface NodeCreator {
        /** Create a new node at world (x, y); returns its nodeId, or {@code null} / blank on failure. */
        String create(int worldX, int worldY);
    }

    /**
     * Shared with the owning screen: drags and wiring replace entries with set(), so the list must
     * be mutable.
     */
    private final List<NpcDialogNode> nodes;
    private final Supplier<String> startNodeId;
    private final Runnable onSelectionChanged;
    private final Runnable onGraphChanged;
    private final NodeCreator nodeCreator;

    private double viewX;
    private double viewY;
    private float zoom = DEFAULT_ZOOM;
    private int bottomInset;

    private String selectedId;       // null = nothing selected
    /** Node under the mouse press; dragging moves it. */
    private String pressedId;
    private boolean panning;
    private double grabOffsetX;      // world units between grab point and node origin
    private double grabOffsetY;
    private double dragAccumulated;

    /** Active connector drag: nodeId + choice index, or -1 (= add a new choice). */
    private boolean wiring;
    private String wireNodeId;
    private int wireChoice;

    /** Per-frame nodeId lookup, rebuilt at the start of each render pass. */
    private final HashMap<String, NpcDialogNode> frameIndex = new HashMap<>();

    public DialogGraphWidget(int x, int y, int width, int height, List<NpcDialogNode> nodes,
                             Supplier<String> startNodeId, Runnable onSelectionChanged,
                             Runnable onGraphChanged, NodeCreator nodeCreator) {
        super(x, y, width, height, Component.empty());
        this.nodes = nodes;
        this.startNodeId = startNodeId;
        this.onSelectionChanged = onSelectionChanged;
        this.onGraphChanged = onGraphChanged;
        this.nodeCreator = nodeCreator;
    }

    // ---- state access for the owning screen ----

    public NpcDialogNode selectedNode() {
        return findNode(selectedId);
    }

    public String selectedNodeId() {
        return this.selectedId;
    }

    public double viewX() { return this.viewX; }
    public double viewY() { return this.viewY; }
    public float zoom() { return this.zoom; }

    /**
     * Stored as given, without the MIN_ZOOM/MAX_ZOOM clamp that scrolling applies.
     */
    public void setView(double x, double y, float z) {
        this.viewX = x;
        this.viewY = y;
        this.zoom = z;
    }

    /** Height reserved at our bottom edge; the graph area shrinks above it. */
    public void setBottomInset(int inset) {
        // Negative insets are treated as zero.
        this.bottomInset = Math.max(0, inset);
    }

    /**
     * Unlike deselect and selectAndFocus, this does not run onSelectionChanged.
     */
    public void setSelection(String nodeId) {
        this.selectedId = nodeId;
    }

    public void deselect() {
        this.selectedId = null;
        this.onSelectionChanged.run();
    }

    private int effectiveBottom() {
        return this.getY() + this.getHeight() - this.bottomInset;
    }

    /** World position near the current view centre, for placing a new node. */
    public int newNodeX() {
        // Centres a box horizontally in the visible area: width 340, zoom 0.85 and viewX 0 give
        // (400 - 84) / 2 = 158.
        return (int) Math.round(this.viewX + (this.getWidth() / this.zoom - BOX_WIDTH) / 2.0);
    }

    public int newNodeY() {
        // Uses the graph area above the bottom inset and centres only the header height, because a
        // new box's full height isn't known yet.
        return (int) Math.round(this.viewY + ((this.effectiveBottom() - this.getY()) / this.zoom - HEADER_H) / 2.0);
    }

    /** Select {@code nodeId} and pan the view so its box sits centred in the visible graph area. */
    public void selectAndFocus(String nodeId) {
        this.selectedId = nodeId;
        NpcDialogNode node = this.findNode(nodeId);
        if (node != null) {
            // Puts the box centre (graphX + 42) in the middle of the visible width, which is
            // measured in world units at the current zoom.
            this.viewX = node.graphX() + BOX_WIDTH / 2.0 - this.getWidth() / this.zoom / 2.0;
            this.viewY = node.graphY() + boxHeight(node) / 2.0
                    - (this.effectiveBottom() - this.getY()) / this.zoom / 2.0;
        }
        this.onSelectionChanged.run();
    }

    // ---- geometry ----

    private NpcDialogNode findNode(String id) {
        if (id == null) {
            return null;
        }
        for (NpcDialogNode node : this.nodes) {
            if (node.nodeId().equals(id)) {
                return node;
            }
        }
        return null;
    }

    private int indexOf(String id) {
        for (int i = 0; i < this.nodes.size(); i++) {
            if (this.nodes.get(i).nodeId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Two choices give 12 + 3 * 8 + 4 = 40 world units.
     */
    private static int boxHeight(NpcDialogNode node) {
        // One row per choice plus one for the add port.
        return HEADER_H + (node.choices().size() + 1) * ROW_H + BOTTOM_PAD;
    }

    /** World y of the output port for choice {@code index} (or the add port when {@code index == size}). */
    private static double outPortWorldY(NpcDialogNode node, int index) {
        // Port sits mid-row: with graphY 100, choice 0 is at 116, choice 1 at 124, and with two
        // choices the add port is at 132.
        return node.graphY() + HEADER_H + index * ROW_H + ROW_H / 2.0;
    }

    private int screenX(double worldX) {
        // Rounded to whole pixels, so world-to-screen-to-world does not round-trip exactly.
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

    /**
     * Counts boxes that only touch the graph area edge as visible, and tests against the area
     * above the bottom inset.
     */
    private boolean onScreen(NpcDialogNode node) {
        int x = this.screenX(node.graphX());
        int y = this.screenY(node.graphY());
        int w = Math.round(BOX_WIDTH * this.zoom);
        int h = Math.round(boxHeight(node) * this.zoom);
        return x + w >= this.getX() && x <= this.getX() + this.getWidth()
                && y + h >= this.getY() && y <= this.effectiveBottom();
    }

    /**
     * choiceIndex -1 means the add port.
     */
    private record OutPort(String nodeId, int choiceIndex) { }

    private NpcDialogNode nodeAt(double screenX, double screenY) {
        double wx = this.worldX(screenX);
        double wy = this.worldY(screenY);
        // Walk the list backwards so frontmost (last-drawn) boxes win overlaps.
        for (int i = this.nodes.size() - 1; i >= 0; i--) {
            NpcDialogNode node = this.nodes.get(i);
            // Edges are inclusive, so a point exactly on the right edge also hits the box's output
            // column.
            if (wx >= node.graphX() && wx <= node.graphX() + BOX_WIDTH
                    && wy >= node.graphY() && wy <= node.graphY() + boxHeight(node)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Which output port (if any) sits under the cursor, on the right edge of a box. The hit
     * radius is wider than the drawn port so grabbing is forgiving, and the caller checks ports
     * before node bodies so grabbing a port never starts a node drag. choiceIndex == -1 is the
     * add port.
     */
    private OutPort outPortAt(double screenX, double screenY) {
        double wx = this.worldX(screenX);
        double wy = this.worldY(screenY);
        // PORT_HIT (6) is larger than half a row (4), so neighbouring hit windows overlap; the
        // ascending scan gives the overlap to the lower choice index.
        for (int i = this.nodes.size() - 1; i >= 0; i--) {
            NpcDialogNode node = this.nodes.get(i);
            double px = node.graphX() + BOX_WIDTH;
            // Distances are in world units, so the screen hit radius shrinks with zoom: 3 px at
            // 0.5, 12 px at 2.0.
            if (Math.abs(wx - px) > PORT_HIT) {
                continue;
            }
            for (int c = 0; c < node.choices().size(); c++) {
                if (Math.abs(wy - outPortWorldY(node, c)) <= PORT_HIT) {
                    return new OutPort(node.nodeId(), c);
                }
            }
            // The add port is the row right after the last choice.
            if (Math.abs(wy - outPortWorldY(node, node.choices().size())) <= PORT_HIT) {
                return new OutPort(node.nodeId(), -1);
            }
        }
        return null;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // The bottom inset is excluded, so clicks and scrolls there are not taken by the graph.
        return this.visible && mouseX >= this.getX() && mouseX < this.getX() + this.getWidth()
                && mouseY >= this.getY() && mouseY < this.effectiveBottom();
    }

    // ---- interaction ----

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Reset per press; onRelease compares it with CLICK_SLOP to tell a click from a pan.
        this.dragAccumulated = 0.0;
        // Ports come first because the add and choice ports overlap the box's right edge, which
        // nodeAt would also report.
        OutPort port = this.outPortAt(event.x(), event.y());
        if (port != null) {
            this.wiring = true;
            this.wireNodeId = port.nodeId();
            this.wireChoice = port.choiceIndex();
            this.pressedId = null;
            this.panning = false;
            return;
        }
        NpcDialogNode hit = this.nodeAt(event.x(), event.y());
        if (hit != null) {
            // Pressing a node selects it right away; dragging then moves it.
            this.pressedId = hit.nodeId();
            this.panning = false;
            // Grab offset is in world units, so it stays right if zoom changes mid-drag.
            this.grabOffsetX = this.worldX(event.x()) - hit.graphX();
            this.grabOffsetY = this.worldY(event.y()) - hit.graphY();
            if (!hit.nodeId().equals(this.selectedId)) {
                this.selectedId = hit.nodeId();
                this.onSelectionChanged.run();
            }
        } else {
            this.pressedId = null;
            this.panning = true;
        }
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
        // Manhattan distance in screen pixels, summed over the whole gesture.
        this.dragAccumulated += Math.abs(dragX) + Math.abs(dragY);
        if (this.wiring) {
            // The wire stretches to the cursor while dragging; drawing reads the live mouse position.
            return;
        }
        if (this.panning) {
            // Screen-space drag divided by zoom gives the world-space pan.
            this.viewX -= dragX / this.zoom;
            this.viewY -= dragY / this.zoom;
            return;
        }
        int index = this.indexOf(this.pressedId);
        if (index < 0) {
            return;
        }
        NpcDialogNode node = this.nodes.get(index);
        // Grab-offset keeps the box anchored where it was clicked (no snap under the cursor);
        // positions are rounded to integer world units.
        int nx = (int) Math.round(this.worldX(event.x()) - this.grabOffsetX);
        int ny = (int) Math.round(this.worldY(event.y()) - this.grabOffsetY);
        // Replaces the record instead of mutating it; the list entry is what rendering reads.
        this.nodes.set(index, moved(node, nx, ny));
    }

    @Override
    public void onRelease(MouseButtonEvent event) {
        // The wire resolves on any release, however short the drag.
        if (this.wiring) {
            this.resolveWire(event.x(), event.y());
            this.wiring = false;
            this.wireNodeId = null;
            return;
        }
        // Only a near-motionless press on empty canvas clears the selection; pressing a node keeps
        // it selected.
        if (this.dragAccumulated < CLICK_SLOP && this.pressedId == null && this.panning) {
            this.deselect();
        }
        this.pressedId = null;
        this.panning = false;
    }

    /** Wire the dragged output to the node box under the cursor, or to a fresh node if none. */
    private void resolveWire(double screenX, double screenY) {
        NpcDialogNode target = this.nodeAt(screenX, screenY);
        boolean createdNew = false;
        String targetId;
        if (target != null) {
            targetId = target.nodeId();
        } else {
            // Drop into empty canvas → spawn a node where the cursor is, nudged up a little,
            // and auto-wire to it. A null or blank id aborts the wire.
            int worldXAtDrop = (int) Math.round(this.worldX(screenX));
            // Lifted 6 world units so the new box's header lands slightly above the cursor.
            int worldYAtDrop = (int) Math.round(this.worldY(screenY) - 6.0);
            targetId = this.nodeCreator.create(worldXAtDrop, worldYAtDrop);
            createdNew = true;
        }
        if (targetId == null || targetId.isBlank()) {
            // Node creation failed; keep the graph as it was.
            return;
        }
        // onGraphChanged runs before onSelectionChanged so the screen sees the new wiring before
        // it reacts to the fresh selection.
        this.applyWire(this.wireNodeId, this.wireChoice, targetId);
        this.onGraphChanged.run();
        if (createdNew) {
            // Select the fresh node.
            this.selectedId = targetId;
            this.onSelectionChanged.run();
        }
    }

    /** Mutate the source node's choice list (fresh record + reassignment, per the record contract). */
    private void applyWire(String nodeId, int choiceIndex, String targetId) {
        int index = this.indexOf(nodeId);
        if (index < 0) {
            return;
        }
        NpcDialogNode node = this.nodes.get(index);
        // Copied so the original node's list is never modified.
        List<NpcDialogChoice> choices = new ArrayList<>(node.choices());
        if (choiceIndex < 0) {
            // The add port appends a choice with default text, no conditions and hideWhenLocked
            // set.
            choices.add(new NpcDialogChoice(DEFAULT_CHOICE_TEXT, targetId, List.of(), true));
        } else if (choiceIndex < choices.size()) {
            NpcDialogChoice c = choices.get(choiceIndex);
            choices.set(choiceIndex, new NpcDialogChoice(c.text(), targetId, c.conditions(), c.hideWhenLocked()));
        }
        this.nodes.set(index, withChoices(node, choices));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!this.isMouseOver(mouseX, mouseY)) {
            return false;
        }
        if (scrollY == 0) {
            return false;
        }
        double anchorWorldX = this.worldX(mouseX);
        double anchorWorldY = this.worldY(mouseY);
        // Zoom-in multiplies by 1.1 and zoom-out by its reciprocal, so one notch each way returns
        // to the same zoom unless clamped; 0.85 becomes 0.935.
        this.zoom = (float) Math.clamp(this.zoom * (scrollY > 0 ? 1.1 : 0.9090909090909091), MIN_ZOOM, MAX_ZOOM);
        // Keep the world point under the cursor fixed: re-derive the offsets so it maps back there.
        this.viewX = anchorWorldX - (mouseX - this.getX()) / this.zoom;
        this.viewY = anchorWorldY - (mouseY - this.getY()) / this.zoom;
        return true;
    }

    // ---- record helpers ----

    private static NpcDialogNode moved(NpcDialogNode node, int graphX, int graphY) {
        return new NpcDialogNode(node.nodeId(), node.speakerLine(), node.choices(),
                node.actions(), node.interactSound(), node.triggerSound(), graphX, graphY);
    }

    private static NpcDialogNode withChoices(NpcDialogNode node, List<NpcDialogChoice> choices) {
        return new NpcDialogNode(node.nodeId(), node.speakerLine(), choices,
                node.actions(), node.interactSound(), node.triggerSound(), node.graphX(), node.graphY());
    }

    // ---- rendering ----

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int bottom = this.effectiveBottom();
        // Rebuild the id lookup the connector pass reads.
        this.frameIndex.clear();
        for (NpcDialogNode node : this.nodes) {
            this.frameIndex.put(node.nodeId(), node);
        }
        // Clipping stops boxes and wires from drawing into the bottom inset or outside the widget.
        graphics.enableScissor(this.getX(), this.getY(), this.getX() + this.getWidth(), bottom);
        graphics.fill(this.getX(), this.getY(), this.getX() + this.getWidth(), bottom, CANVAS_BG);
        this.extractGrid(graphics, bottom);
        // Layer order: lines under the boxes that conceal them, ports on top of both.
        this.extractConnectors(graphics);
        this.extractBoxes(graphics);
        this.extractPorts(graphics, mouseX, mouseY);
        if (this.wiring) {
            this.extractLiveWire(graphics, mouseX, mouseY);
        }
        graphics.disableScissor();
        // Drawn after the scissor is disabled so the border itself isn't clipped.
        graphics.outline(this.getX(), this.getY(), this.getWidth(), bottom - this.getY(), BOX_BORDER);
    }

    private void extractGrid(GuiGraphicsExtractor graphics, int bottom) {
        int step = Math.round(GRID_STEP * this.zoom);
        // Step 8 means a zoom of about 0.16, below the scroll clamp, so this triggers only through
        // setView; it also keeps the loops from running with a zero step.
        if (step < 8) {
            return; // too dense to be a grid at this zoom-out; the canvas fill does the job
        }
        // floorMod stays non-negative even when the world origin lies right of the edge, so the
        // first line sits within one step left of the edge.
        int firstX = this.getX() - Math.floorMod(this.getX() - this.screenX(0), step);
        for (int x = firstX; x <= this.getX() + this.getWidth(); x += step) {
            graphics.fill(x, this.getY(), x + 1, bottom, GRID_COLOR);
        }
        int firstY = this.getY() - Math.floorMod(this.getY() - this.screenY(0), step);
        for (int y = firstY; y <= bottom; y += step) {
            graphics.fill(this.getX(), y, this.getX() + this.getWidth(), y + 1, GRID_COLOR);
        }
    }

    private void extractConnectors(GuiGraphicsExtractor graphics) {
        for (NpcDialogNode node : this.nodes) {
            // A connector is drawn when EITHER its source or its target is visible, so panning past an
            // edge keeps the link on screen instead of blinking out.
            boolean sourceVisible = this.onScreen(node);
            int outX = this.screenX(node.graphX() + BOX_WIDTH);
            // Outgoing links of the selected node are drawn in gold.
            int color = node.nodeId().equals(this.selectedId) ? GOLD : LINE_COLOR;
            for (int c = 0; c < node.choices().size(); c++) {
                NpcDialogChoice choice = node.choices().get(c);
                if (choice.targetNodeId().isBlank()) {
                    // Dangling output: a short reaching stub so the open port doesn't float mid-air.
                    if (sourceVisible) {
                        int outY = this.screenY(outPortWorldY(node, c));
                        hLine(graphics, outX, outX + Math.round(12 * this.zoom), outY, PORT_MUTED);
                    }
                    continue;
                }
                NpcDialogNode target = this.frameIndex.get(choice.targetNodeId());
                // A target id with no matching node draws nothing.
                if (target == null || (!sourceVisible && !this.onScreen(target))) {
                    continue;
                }
                // Links to a target on the left loop back: the horizontal control handles point
                // opposite ways there, giving an S-shaped curve.
                int outY = this.screenY(outPortWorldY(node, c));
                int inX = this.screenX(target.graphX());
                int inY = this.screenY(target.graphY() + boxHeight(target) / 2.0);
                this.bezier(graphics, outX, outY, inX, inY, color);
                arrowInto(graphics, inX, inY, color);
            }
        }
    }

    /** Cubic Bezier with horizontal control handles, drawn as short rotated-pixel segments. */
    private void bezier(GuiGraphicsExtractor graphics, int x0, int y0, int x3, int y3, int color) {
        // At least 18 px of handle so short or backward links still curve; dx 200 with dy 40 gives
        // pull 100 and 30 steps.
        int pull = Math.max(18, Math.abs(x3 - x0) / 2);
        double x1 = x0 + pull;
        double x2 = x3 - pull;
        // About one segment per 8 px of Manhattan distance, clamped to 8 to 40.
        int steps = Math.clamp((Math.abs(x3 - x0) + Math.abs(y3 - y0)) / 8, 8, 40);
        // The default zoom of 0.85 draws 1 px lines.
        int thickness = this.zoom >= 0.9F ? 2 : 1;
        double px = x0;
        double py = y0;
        for (int i = 1; i <= steps; i++) {
            double t = i / (double) steps;
            double mt = 1.0 - t;
            double bx = mt * mt * mt * x0 + 3.0 * mt * mt * t * x1 + 3.0 * mt * t * t * x2 + t * t * t * x3;
            // Control points are (x1, y0) and (x2, y3), so both handles are horizontal.
            double by = mt * mt * mt * y0 + 3.0 * mt * mt * t * y0 + 3.0 * mt * t * t * y3 + t * t * t * y3;
            segment(graphics, px, py, bx, by, thickness, color);
            px = bx;
            py = by;
        }
    }

    private static void segment(GuiGraphicsExtractor graphics, double x0, double y0, double x1, double y1,
                                int thickness, int color) {
        double dx = x1 - x0;
        double dy = y1 - y0;
        double len = Math.sqrt(dx * dx + dy * dy);
        // Skips near-zero segments, whose angle from atan2 would be meaningless.
        if (len < 0.5) {
            return;
        }
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate((float) x0, (float) y0);
        pose.rotate((float) Math.atan2(dy, dx));
        // One extra pixel of length closes gaps between consecutive rotated segments.
        graphics.fill(0, 0, (int) Math.round(len) + 1, thickness, color);
        pose.popMatrix();
    }

    /** Two short strokes converging on the point, forming an arrow head. */
    private static void arrowInto(GuiGraphicsExtractor graphics, int x, int y, int color) {
        // Strokes come from the left, so the head points right into the input port on the target's
        // left edge.
        segment(graphics, x - 4, y - 3, x, y, 1, color);
        segment(graphics, x - 4, y + 3, x, y, 1, color);
    }

    /** The wire being dragged: a Bezier from the source port to the live cursor position. */
    private void extractLiveWire(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        NpcDialogNode node = this.findNode(this.wireNodeId);
        if (node == null) {
            return;
        }
        int outX = this.screenX(node.graphX() + BOX_WIDTH);
        // wireChoice -1 is drawn from the add port row.
        int outY = this.screenY(outPortWorldY(node, this.wireChoice < 0 ? node.choices().size() : this.wireChoice));
        this.bezier(graphics, outX, outY, mouseX, mouseY, GOLD);
    }

    private void extractBoxes(GuiGraphicsExtractor graphics) {
        Font font = font();
        String start = this.startNodeId.get();
        for (NpcDialogNode node : this.nodes) {
            if (!this.onScreen(node)) {
                continue;
            }
            int x = this.screenX(node.graphX());
            int y = this.screenY(node.graphY());
            int w = Math.round(BOX_WIDTH * this.zoom);
            int h = Math.round(boxHeight(node) * this.zoom);
            boolean selected = node.nodeId().equals(this.selectedId);
            boolean isStart = node.nodeId().equals(start);
            boolean terminal = node.choices().isEmpty();

            graphics.fill(x, y, x + w, y + h, terminal ? TERMINAL_FILL : BOX_FILL);
            // HEADER_H * 0.35 still gives 4 px, so the 3 px floor only matters below about 0.21
            // zoom, reachable through setView.
            int headerBottom = y + Math.max(3, Math.round(HEADER_H * this.zoom));
            graphics.fill(x + 1, y + 1, x + w - 1, headerBottom, BOX_HEADER);
            if (isStart) {
                // The wash covers the header too; it is translucent, so header and body stay
                // distinct.
                graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, START_WASH);
            }
            graphics.outline(x, y, w, h, selected ? GOLD : BOX_BORDER);
            this.extractBoxText(graphics, font, node, x, y, isStart, terminal);
        }
    }

    /** Header glyphs scaled with the zoom: start star, choice count or terminal mark, action count. */
    private void extractBoxText(GuiGraphicsExtractor graphics, Font font, NpcDialogNode node,
                                int x, int y, boolean isStart, boolean terminal) {
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        // After scaling, text offsets are in world units: BOX_WIDTH / 2 centres the main glyph.
        pose.scale(this.zoom, this.zoom);
        if (isStart) {
            graphics.text(font, Component.literal("\u2605"), 3, 3, GOLD);
        }
        String main = terminal ? "\u25A0" : "\u2192" + node.choices().size();
        graphics.text(font, Component.literal(main), BOX_WIDTH / 2 - font.width(main) / 2, 3,
                terminal ? MUTED_COLOR : TEXT_COLOR);
        if (!node.actions().isEmpty()) {
            String acts = "*" + node.actions().size();
            graphics.text(font, Component.literal(acts), BOX_WIDTH - 3 - font.width(acts), 3, GOLD);
        }
        pose.popMatrix();
    }

    /**
     * Node-editor port furniture: a filled dot on each box's LEFT edge (drop targets), filled dots
     * on connected outputs, muted dots for open choices and a plus port for adding one. Hovered
     * output ports turn gold; an active wire drag lights the drop-target box's left dot so the
     * snap is unambiguous.
     */
    private void extractPorts(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Dot half-size: 2 at the default zoom, 5 at 2.0, never below 2.
        int half = Math.max(2, Math.round(2.4F * this.zoom));
        // Recomputed each frame from the live mouse position, using the same hit test resolveWire
        // uses on release.
        NpcDialogNode dropTarget = this.wiring ? this.nodeAt(mouseX, mouseY) : null;
        for (NpcDialogNode node : this.nodes) {
            if (!this.onScreen(node)) {
                continue;
            }
            // Input dot: always present (every node is a potential target), lit while it's a drop target.
            int inX = this.screenX(node.graphX());
            int inY = this.screenY(node.graphY() + boxHeight(node) / 2.0);
            boolean inputLit = dropTarget != null && dropTarget.nodeId().equals(node.nodeId());
            port(graphics, inX, inY, half, inputLit ? GOLD : PORT_FILL);
            // Output dots on the right edge.
            int outX = this.screenX(node.graphX() + BOX_WIDTH);
            for (int c = 0; c < node.choices().size(); c++) {
                int outY = this.screenY(outPortWorldY(node, c));
                boolean hover = this.portHover(mouseX, mouseY, node, c);
                boolean blank = node.choices().get(c).targetNodeId().isBlank();
                port(graphics, outX, outY, half, hover ? GOLD : blank ? PORT_MUTED : PORT_FILL);
            }
            int addY = this.screenY(outPortWorldY(node, node.choices().size()));
            boolean addHover = this.portHover(mouseX, mouseY, node, node.choices().size());
            plusPort(graphics, outX, addY, half, addHover ? GOLD : PORT_MUTED);
        }
    }

    private boolean portHover(int mouseX, int mouseY, NpcDialogNode node, int index) {
        // Hover highlighting is off during a wire drag so only the drop target is lit.
        return !this.wiring
                && Math.abs(this.worldX(mouseX) - (node.graphX() + BOX_WIDTH)) <= PORT_HIT
                && Math.abs(this.worldY(mouseY) - outPortWorldY(node, index)) <= PORT_HIT;
    }

    /** Port dot: color fill, canvas-bg halo ring so it never blends into a connector it touches. */
    private static void port(GuiGraphicsExtractor graphics, int cx, int cy, int half, int color) {
        graphics.fill(cx - half, cy - half, cx + half + 1, cy + half + 1, color);
        // The ring overwrites the dot's outermost pixels, so the visible colour is (2 * half - 1)
        // px wide.
        graphics.outline(cx - half, cy - half, 2 * half + 1, 2 * half + 1, CANVAS_BG);
    }

    /** Add port: a regular port dot with a small plus cut into it in the canvas color. */
    private static void plusPort(GuiGraphicsExtractor graphics, int cx, int cy, int half, int color) {
        port(graphics, cx, cy, half, color);
        // Bars stop one pixel inside the dot on each side so they don't cut the halo ring.
        graphics.fill(cx - half + 1, cy, cx + half, cy + 1, CANVAS_BG);
        graphics.fill(cx, cy - half + 1, cx + 1, cy + half, CANVAS_BG);
    }

    private static void hLine(GuiGraphicsExtractor graphics, int xa, int xb, int y, int color) {
        graphics.fill(Math.min(xa, xb), y, Math.max(xa, xb) + 1, y + 1, color);
    }

    private static Font font() {
        return Minecraft.getInstance().font;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }

    @Override
    public void playDownSound(SoundManager soundManager) {
        // Panning mustn't fire UI clicks.
    }
}
