/*
 * Edits one patrol combination's weight, mode, speed and route in local fields, and builds a new
 * NpcPatrolSubType from them only when the screen closes. The constructor copies the starting
 * values. init places a weight slider, two buttons that step mode and speed through their enum
 * values, a route list filled from ClientRoutes, and a Done button. Each widget writes straight
 * back into its matching field, so nothing reaches the caller until onClose passes the result to
 * the callback and reopens the parent. Rendering draws the panel and list frame first, then the
 * route label with either a no-routes notice or a warning when the chosen route is blank or
 * unknown.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.syredor.luna_npc.api.NpcPatrolMode;
import net.syredor.luna_npc.api.NpcPatrolSpeed;
import net.syredor.luna_npc.api.NpcPatrolSubType;
import net.syredor.luna_npc.api.NpcRoute;
import net.syredor.luna_npc.client.ClientRoutes;
import net.syredor.luna_npc.client.widget.LabeledSlider;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Edit a single Patrol combination: its weight, mode, speed and route. Closing the screen
 * hands the edited combination to the callback and returns to the parent screen.
 */
public class EditPatrolSubTypeScreen extends LunaScreen {
    /**
     * Panel size drives both centering and the Done button, which sits 28 pixels above the panel's
     * bottom edge.
     */
    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 236;
    /** top of the route column: "Route" label + the hint line */
    private static final int ROUTE_TITLE_OFFSET = 88;
    /** where the route list starts, under the title */
    private static final int LIST_TOP_OFFSET = 100;
    /**
     * The list spans top+100 to top+198, which leaves room above the Done button at top+208.
     */
    private static final int LIST_HEIGHT = 98;

    private final LunaScreen parent;
    private final Consumer<NpcPatrolSubType> onApply;

    /**
     * Percent as set by the slider, which rounds to a whole number in 0..100.
     */
    private int weight;
    /**
     * May be blank or name a route missing from ClientRoutes; extractRenderState warns in that
     * case.
     */
    private String routeId;
    private NpcPatrolMode mode;
    private NpcPatrolSpeed speed;

    private Button modeButton;
    private Button speedButton;
    private SimpleSelectionList routeList;

    public EditPatrolSubTypeScreen(LunaScreen parent, NpcPatrolSubType subType, Consumer<NpcPatrolSubType> onApply) {
        super(Component.translatable("gui.luna_npc.edit_patrol.title"));
        this.parent = parent;
        this.onApply = onApply;
        this.weight = subType.weightPercent();
        this.routeId = subType.routeId();
        this.mode = subType.mode();
        this.speed = subType.speed();
    }

    private int panelX() {
        // Centers the panel, e.g. a 400-wide screen gives 200 - 150 = 50.
        return width / 2 - PANEL_WIDTH / 2;
    }

    private int panelY() {
        return height / 2 - PANEL_HEIGHT / 2;
    }

    @Override
    protected void init() {
        int x = panelX() + 12;
        int top = panelY();
        int controlWidth = PANEL_WIDTH - 24;

        // The slider callback rounds to the nearest whole percent, so 42.6 is stored as 43.
        LabeledSlider weightSlider = addRenderableWidget(new LabeledSlider(
                x, top + 16, controlWidth, 18,
                Component.translatable("gui.luna_npc.edit_subtype.weight"),
                0, 100, weight,
                v -> Math.round(v.floatValue()) + "%",
                v -> weight = Math.round(v.floatValue())));
        weightSlider.setTooltip(Tooltip.create(Component.translatable("gui.luna_npc.edit_subtype.weight.tooltip")));

        modeButton = addRenderableWidget(Button.builder(modeLabel(), button -> {
            NpcPatrolMode[] values = NpcPatrolMode.values();
            // Steps to the next constant and wraps, so the last mode goes back to the first.
            mode = values[(mode.ordinal() + 1) % values.length];
            modeButton.setMessage(modeLabel());
            // The mode tooltip is reset on each step because its text depends on the mode; the
            // speed tooltip is a fixed text.
            modeButton.setTooltip(modeTooltip());
        }).bounds(x, top + 40, controlWidth, 20).tooltip(modeTooltip()).build());

        speedButton = addRenderableWidget(Button.builder(speedLabel(), button -> {
            NpcPatrolSpeed[] values = NpcPatrolSpeed.values();
            speed = values[(speed.ordinal() + 1) % values.length];
            speedButton.setMessage(speedLabel());
        }).bounds(x, top + 62, controlWidth, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.luna_npc.edit_patrol.speed.tooltip")))
                .build());

        // The list is created first and positioned with setX so it lines up with the controls
        // above it; rebuildList can only run after this assignment.
        routeList = addRenderableWidget(new SimpleSelectionList(controlWidth, LIST_HEIGHT, top + LIST_TOP_OFFSET));
        routeList.setX(x);
        rebuildList();

        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(width / 2 - 50, top + PANEL_HEIGHT - 28, 100, 20).build());
    }

    private void rebuildList() {
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        SimpleSelectionList.Entry current = null;
        // Each known route becomes one entry, and choosing an entry stores its id in routeId.
        for (NpcRoute route : ClientRoutes.all()) {
            Component label = Component.literal(route.name() + "  ").append(
                    Component.translatable("gui.luna_npc.route.point_count", route.size())
                            .withStyle(ChatFormatting.GRAY));
            SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(route.id(), label, id -> routeId = id);
            entries.add(entry);
            // If routeId matches no route, current stays null and the list is filled with no entry
            // marked.
            if (route.id().equals(routeId)) {
                current = entry;
            }
        }
        routeList.fill(entries, current);
    }

    private Component modeLabel() {
        return Component.translatable("gui.luna_npc.edit_patrol.mode").append(": ")
                .append(Component.translatable("gui.luna_npc.edit_patrol.mode." + mode.getSerializedName()));
    }

    private Tooltip modeTooltip() {
        return Tooltip.create(Component.translatable("gui.luna_npc.edit_patrol.mode." + mode.getSerializedName() + ".tooltip"));
    }

    private Component speedLabel() {
        return Component.translatable("gui.luna_npc.edit_patrol.speed").append(": ")
                .append(Component.translatable("gui.luna_npc.edit_patrol.speed." + speed.getSerializedName()));
    }

    @Override
    public void onClose() {
        // The edits are applied whenever onClose runs, including from the Done button; this screen
        // has no button that discards them.
        onApply.accept(new NpcPatrolSubType(weight, routeId, mode, speed));
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        // The list frame is drawn 1 pixel outside the list on every side: x+11 and width
        // PANEL_WIDTH-22 wrap the list's x+12 and width of 276.
        titledPanel(graphics, panelX(), panelY(), PANEL_WIDTH, PANEL_HEIGHT, title);
        // the route list's frame
        graphics.outline(panelX() + 11, panelY() + LIST_TOP_OFFSET - 1, PANEL_WIDTH - 22, LIST_HEIGHT + 2, 0xFF5A5A68);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int x = panelX() + 12;
        int top = panelY();
        graphics.text(font, Component.translatable("gui.luna_npc.edit_patrol.route"), x, top + ROUTE_TITLE_OFFSET, 0xFFE0C060);
        // The empty check comes first, so the pick-route warning only appears when there are
        // routes to pick from.
        if (ClientRoutes.all().isEmpty()) {
            graphics.textWithWordWrap(font, Component.translatable("gui.luna_npc.edit_patrol.no_routes"),
                    x + 4, top + LIST_TOP_OFFSET + 6, PANEL_WIDTH - 32, 0xFFC8C8D0);
        } else if (routeId.isBlank() || ClientRoutes.byId(routeId) == null) {
            // right-aligned hint next to the "Route" label
            Component hint = Component.translatable("gui.luna_npc.edit_patrol.pick_route");
            // Right-aligns the hint: the panel's right edge, minus the 12-pixel margin, minus the
            // text width.
            graphics.text(font, hint, panelX() + PANEL_WIDTH - 12 - font.width(hint), top + ROUTE_TITLE_OFFSET, 0xFFE33B3B);
        }
    }
}
