/*
 * Edits the points of one route taken from a draft list, working on a private copy of its points
 * so the draft is never changed here. The left list shows each point; selecting one sets
 * `selected`, and the right column's slider and cycle buttons rewrite that point through
 * updatePoint. Every rebuild and render reruns firstBrokenPoint, which checks the positions in
 * order against NpcRoute's placement rules with a limit of 50. The first failing point turns red,
 * a warning appears, and Done and add-points are disabled. Done returns a copy of the draft with
 * this route replaced, Cancel and closing return the draft unchanged, and adding points sends the
 * edited draft to the server before closing the screen.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.syredor.luna_npc.api.NpcRoute;
import net.syredor.luna_npc.api.NpcRoutePoint;
import net.syredor.luna_npc.api.NpcRouteSpeed;
import net.syredor.luna_npc.client.ClientRouteRender;
import net.syredor.luna_npc.client.widget.LabeledSlider;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.syredor.luna_npc.network.UpdateRoutesPayload;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Edit one route's points: their order, wait time, look direction and per-point run.
 * More points are added in the world via the "add points" button.
 */
public class EditRouteScreen extends LunaScreen {
    /**
     * Y where both the point list and the right column start.
     */
    private static final int TOP = 44;
    private static final int LEFT_WIDTH = 170;
    private static final int RIGHT_WIDTH = 180;
    private static final int GAP = 12;
    /**
     * Height kept under the list for the move and remove buttons.
     */
    private static final int BUTTON_STRIP = 24;
    private static final int WARNING_COLOR = 0xFFE33B3B;

    /**
     * All routes being edited; this screen only reads it and builds new lists for Done and for
     * sending.
     */
    private final List<NpcRoute> draft;
    private final int routeIndex;

    /**
     * Copy of the route's points, so a cancel just drops it.
     */
    private final List<NpcRoutePoint> points;
    /** the route's speed mode; it decides whether the Run button is active and which hint it shows */
    private final NpcRouteSpeed speed;
    /**
     * Index into points; every method that uses it checks the range first.
     */
    private int selected = 0;

    private SimpleSelectionList pointList;
    private Button upButton;
    private Button downButton;
    private Button removeButton;
    private LabeledSlider waitSlider;
    private CycleButton<Boolean> lookButton;
    private LabeledSlider yawSlider;
    private Button faceMeButton;
    private CycleButton<Boolean> runButton;
    private Button doneButton;
    private Button addPointsButton;

    public EditRouteScreen(List<NpcRoute> draft, int routeIndex) {
        super(Component.translatable("gui.luna_npc.route.edit_title", draft.get(routeIndex).name()));
        this.draft = draft;
        this.routeIndex = routeIndex;
        this.points = new ArrayList<>(draft.get(routeIndex).points());
        this.speed = draft.get(routeIndex).speed();
    }

    private int leftX() {
        // Centers both columns plus the gap, e.g. width 480 gives 240 - 362/2 = 59.
        return width / 2 - (LEFT_WIDTH + GAP + RIGHT_WIDTH) / 2;
    }

    private int rightX() {
        return leftX() + LEFT_WIDTH + GAP;
    }

    private int listBottom() {
        // Leaves 56 pixels at the bottom for the Done and Cancel row at height-28.
        return height - 56;
    }

    @Override
    protected void init() {
        int lx = leftX();
        int rx = rightX();

        // The list's height stops BUTTON_STRIP above listBottom, leaving room for the button row
        // at listBottom-20.
        pointList = addRenderableWidget(new SimpleSelectionList(LEFT_WIDTH, listBottom() - TOP - BUTTON_STRIP, TOP));
        pointList.setX(lx);

        // Splits the width for three buttons with 2-pixel gaps: (170-4)/3 = 55, and 3*55+4 = 169.
        int third = (LEFT_WIDTH - 4) / 3;
        upButton = addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.route.move_up"), button -> move(-1))
                .bounds(lx, listBottom() - 20, third, 20).build());
        downButton = addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.route.move_down"), button -> move(1))
                .bounds(lx + third + 2, listBottom() - 20, third, 20).build());
        removeButton = addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.route.remove_point"), button -> removePoint())
                .bounds(lx + 2 * (third + 2), listBottom() - 20, third, 20).build());

        // Wait is 0 to 3600 seconds, rounded to whole seconds; the initial 0 is replaced by
        // refreshPointControls during rebuild.
        waitSlider = addRenderableWidget(new LabeledSlider(
                rx, TOP, RIGHT_WIDTH, 20,
                Component.translatable("gui.luna_npc.route.wait"),
                LabeledSlider.Curve.lowBiased(0, 3600), 0,
                v -> Math.round(v.floatValue()) + "s",
                v -> updatePoint(point -> point.withWaitSeconds(Math.round(v.floatValue())))));

        lookButton = addRenderableWidget(CycleButton.booleanBuilder(CommonComponents.GUI_YES, CommonComponents.GUI_NO, false)
                .withTooltip(value -> Tooltip.create(Component.translatable("gui.luna_npc.route.look.tooltip")))
                .create(rx, TOP + 24, RIGHT_WIDTH, 20,
                        Component.translatable("gui.luna_npc.route.look"),
                        (button, value) -> updatePoint(point -> point.withLook(value, point.lookYaw()))));

        // Narrowed by 44 so the 42-wide face-me button fits beside it with a 2-pixel gap.
        yawSlider = addRenderableWidget(new LabeledSlider(
                rx, TOP + 48, RIGHT_WIDTH - 44, 20,
                Component.translatable("gui.luna_npc.route.look_yaw"),
                -180, 180, 0,
                v -> Math.round(v.floatValue()) + "°",
                v -> updatePoint(point -> point.withLook(point.look(), v))));

        faceMeButton = addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.route.face_me"), button -> faceMyDirection())
                .bounds(rx + RIGHT_WIDTH - 42, TOP + 48, 42, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.luna_npc.route.face_me.tooltip")))
                .build());

        // The tooltip text depends on the route's speed mode, matching the rule refreshButtons
        // uses to enable this button.
        runButton = addRenderableWidget(CycleButton.booleanBuilder(
                        Component.translatable("gui.luna_npc.route.speed.run"),
                        Component.translatable("gui.luna_npc.route.speed.walk"), false)
                .withTooltip(value -> Tooltip.create(Component.translatable(speed == NpcRouteSpeed.PER_POINT
                        ? "gui.luna_npc.route.leg_speed.tooltip" : "gui.luna_npc.route.leg_speed.locked")))
                .create(rx, TOP + 72, RIGHT_WIDTH, 20,
                        Component.translatable("gui.luna_npc.route.leg_speed"),
                        (button, value) -> updatePoint(point -> point.withRun(value))));

        addPointsButton = addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.route.add_points"), button -> addPointsInWorld())
                .bounds(rx, listBottom() - 20, RIGHT_WIDTH, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.luna_npc.route.add_points.tooltip")))
                .build());

        doneButton = addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> done())
                .bounds(width / 2 - 102, height - 28, 100, 20).build());
        // Cancel hands back the draft as it came in, so point edits are lost.
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> backToManager(draft))
                .bounds(width / 2 + 2, height - 28, 100, 20).build());

        // Fills the list and then loads the selected point into the controls and sets which
        // buttons are active.
        rebuild();
    }

    private void updatePoint(UnaryOperator<NpcRoutePoint> change) {
        // Does nothing when no point is selected.
        if (selected < 0 || selected >= points.size()) {
            return;
        }
        points.set(selected, change.apply(points.get(selected)));
        // the wait shows on its row
        rebuildList();
        // refreshButtons runs again so the yaw slider becomes active or inactive as soon as look
        // is toggled.
        refreshButtons();
    }

    private void faceMyDirection() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            // Wrapping keeps the yaw inside the slider's -180..180 range, e.g. 270 becomes -90.
            float yaw = Mth.wrapDegrees(player.getYRot());
            updatePoint(point -> point.withLook(true, yaw));
            // the look controls follow the new values
            refreshPointControls();
        }
    }

    private void move(int delta) {
        int to = selected + delta;
        // Ignores moves past either end, e.g. selected 0 with delta -1 gives to = -1.
        if (selected < 0 || to < 0 || to >= points.size()) {
            return;
        }
        // Removing and re-inserting at the new index swaps the point with its neighbour, and the
        // selection follows it.
        NpcRoutePoint moved = points.remove(selected);
        points.add(to, moved);
        selected = to;
        rebuild();
    }

    private void removePoint() {
        // A route always keeps at least two points here, and the remove button is disabled on the
        // same rule.
        if (selected < 0 || selected >= points.size() || points.size() <= 2) {
            return;
        }
        points.remove(selected);
        // Keeps the selection in range, e.g. removing the last of 5 points moves selection from 4
        // to 3.
        selected = Math.min(selected, points.size() - 1);
        rebuild();
    }

    /** The route with the edited points. */
    private NpcRoute edited() {
        return draft.get(routeIndex).withPoints(points);
    }

    /** Index of the first point that breaks placement rules, checked in order; -1 if none. */
    private int firstBrokenPoint() {
        // Only positions that passed are added, so each point is checked against the points before
        // it.
        List<BlockPos> placed = new ArrayList<>();
        for (int index = 0; index < points.size(); index++) {
            BlockPos pos = points.get(index).pos();
            if (NpcRoute.placementProblem(placed, pos, 50) != NpcRoute.PlacementProblem.NONE) {
                return index;
            }
            placed.add(pos);
        }
        return -1;
    }

    /** The draft as it stands: this route edited, every other untouched. */
    private List<NpcRoute> draftWithEdit() {
        // Copies the draft so the original list stays usable by Cancel.
        List<NpcRoute> routes = new ArrayList<>(draft);
        routes.set(routeIndex, edited());
        return routes;
    }

    private void done() {
        // Done does nothing while any point is broken, even though the button is also disabled.
        if (firstBrokenPoint() >= 0) {
            return;
        }
        backToManager(draftWithEdit());
    }

    private void addPointsInWorld() {
        // Refuses while a point is broken or the route already holds 50 points.
        if (firstBrokenPoint() >= 0 || points.size() >= 50) {
            return;
        }
        // send the edited routes before extending this one in the world
        ClientPlayNetworking.send(new UpdateRoutesPayload(draftWithEdit()));
        // Gives the renderer this route's id and current positions so the player can add to them
        // in the world.
        ClientRouteRender.startExtending(edited().id(), NpcRoute.positionsOf(points));
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            player.sendOverlayMessage(Component.translatable("message.luna_npc.route_extending"));
        }
        // Setting a null screen closes the editor so the player can act in the world.
        Minecraft.getInstance().setScreenAndShow(null);
    }

    private void backToManager(List<NpcRoute> routes) {
        // The manager gets the route list to show and this route's id.
        Minecraft.getInstance().setScreenAndShow(new ManageRoutesScreen(routes, draft.get(routeIndex).id()));
    }

    private void rebuild() {
        rebuildList();
        refreshPointControls();
        refreshButtons();
    }

    private void rebuildList() {
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        SimpleSelectionList.Entry current = null;
        // Computed once per rebuild so only the first broken point is marked red.
        int broken = firstBrokenPoint();
        for (int index = 0; index < points.size(); index++) {
            NpcRoutePoint point = points.get(index);
            // The first point gets the anchor mark, others a one-based number, e.g. index 2 shows
            // as "#3 ".
            Component label = Component.literal((index == 0 ? "⚓ " : "#" + (index + 1) + " ") + point.pos().toShortString())
                    .withStyle(index == broken ? ChatFormatting.RED : ChatFormatting.WHITE);
            // the wait is shown on the point's row
            if (point.waitSeconds() > 0) {
                label = label.copy().append(Component.literal("  " + point.waitSeconds() + "s").withStyle(ChatFormatting.GRAY));
            }
            // The entry id is the index as text and is parsed back on click; the list is rebuilt
            // after every reorder or removal so ids stay in step with points.
            SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(String.valueOf(index), label, id -> {
                selected = Integer.parseInt(id);
                refreshPointControls();
                refreshButtons();
            });
            entries.add(entry);
            if (index == selected) {
                current = entry;
            }
        }
        pointList.fill(entries, current);
    }

    private void refreshPointControls() {
        // With no point selected, all point controls are hidden and left unchanged.
        boolean has = selected >= 0 && selected < points.size();
        waitSlider.visible = has;
        lookButton.visible = has;
        yawSlider.visible = has;
        faceMeButton.visible = has;
        runButton.visible = has;
        if (!has) {
            return;
        }
        NpcRoutePoint point = points.get(selected);
        waitSlider.setValue(point.waitSeconds());
        lookButton.setValue(point.look());
        yawSlider.setValue(point.lookYaw());
        runButton.setValue(point.run());
    }

    private void refreshButtons() {
        boolean has = selected >= 0 && selected < points.size();
        boolean valid = firstBrokenPoint() < 0;
        upButton.active = has && selected > 0;
        downButton.active = has && selected < points.size() - 1;
        // Mirrors removePoint's minimum of two points.
        removeButton.active = has && points.size() > 2;
        // the yaw is only editable while look is on
        yawSlider.active = has && points.get(selected).look();
        // per-point run only applies to PER_POINT routes
        runButton.active = speed == NpcRouteSpeed.PER_POINT;
        doneButton.active = valid;
        // Adding points needs a valid route with fewer than 50 points, the same checks
        // addPointsInWorld makes.
        addPointsButton.active = valid && points.size() < 50;
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        // Skips drawing until init has created the list, since the frame reads its bounds.
        if (pointList == null) {
            return;
        }
        int listPadding = 5;
        // The left panel is padded by 5 pixels around the list column and its button row.
        panel(graphics, leftX() - listPadding, TOP - 5, LEFT_WIDTH + listPadding * 2, listBottom() - TOP + listPadding * 2);
        graphics.outline(pointList.getX() - 1, pointList.getY() - 1, pointList.getWidth() + 2, pointList.getHeight() + 2, 0xFF5A5A68);
        panel(graphics, rightX() - 6, TOP - 5, RIGHT_WIDTH + 12, listBottom() - TOP + listPadding * 2);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        screenTitle(graphics);
        graphics.text(font, ManageRoutesScreen.speedLabel(speed), rightX(), TOP + 100, 0xFFC8C8D0);
        graphics.text(font, Component.translatable("gui.luna_npc.route.point_count_of",
                points.size(), 50), rightX(), TOP + 112, 0xFFC8C8D0);

        int broken = firstBrokenPoint();
        if (broken >= 0) {
            // Rechecks the broken point against only the points before it, e.g. broken index 3
            // checks against points 0 to 2, to get the problem kind.
            List<BlockPos> before = NpcRoute.positionsOf(points.subList(0, broken));
            NpcRoute.PlacementProblem problem = NpcRoute.placementProblem(before, points.get(broken).pos(), 50);
            graphics.textWithWordWrap(font,
                    Component.translatable("gui.luna_npc.route.broken", broken + 1).append(" ").append(problemText(problem)),
                    rightX(), TOP + 128, RIGHT_WIDTH, WARNING_COLOR);
        }
    }

    /** The text for a placement problem. */
    public static Component problemText(NpcRoute.PlacementProblem problem) {
        // The switch has a case for each of the five problem kinds; the numbers passed are shown
        // in the message text.
        return switch (problem) {
            case NONE -> Component.empty();
            case FULL -> Component.translatable("message.luna_npc.route_full", 50);
            case TOO_CLOSE -> Component.translatable("message.luna_npc.route_too_close");
            case TOO_FAR_FROM_PREVIOUS -> Component.translatable("message.luna_npc.route_too_far", 50);
            case TOO_FAR_FROM_ANCHOR -> Component.translatable("message.luna_npc.route_too_far_anchor", 300);
        };
    }

    @Override
    public void onClose() {
        // Closing discards point edits, the same as Cancel.
        backToManager(draft);
    }
}
