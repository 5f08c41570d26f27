/*
 * Turns recorded block positions into a new route: the player enters a name and cycles a speed,
 * and create builds an NpcRoute in the given dimension. The new route is appended to an editable
 * copy of the client's known routes, and that whole list goes to the server in an
 * UpdateRoutesPayload. The route id is derived from the name and made unique against ClientRoutes.
 * Create, cancel and the full-list case all end by clearing the screen.
 */
package net.syredor.luna_npc.client.screen;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.syredor.luna_npc.api.NpcRoute;
import net.syredor.luna_npc.api.NpcRoutePoint;
import net.syredor.luna_npc.api.NpcRouteSpeed;
import net.syredor.luna_npc.client.ClientRoutes;
import net.syredor.luna_npc.network.UpdateRoutesPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Client modal that turns a list of recorded points into a new route: it takes a name and a speed,
 * then sends the full route list with the new route added to the server. Closing it closes the
 * screen entirely.
 */
public class CreateRouteScreen extends LunaScreen {
    private static final int PANEL_WIDTH = 220;
    private static final int PANEL_HEIGHT = 76;
    private static final int FIELD_WIDTH = 200;

    /** Used when the name field is left blank. */
    private static final String DEFAULT_NAME = "Route";

    private final List<BlockPos> points;
    private final String dimension;

    private NpcRouteSpeed speed = NpcRouteSpeed.WALK;

    private EditBox nameField;
    private Button speedButton;

    public CreateRouteScreen(final List<BlockPos> points, final String dimension) {
        super(Component.translatable("gui.luna_npc.create_route.title"));
        // The points are copied, so later changes to the caller's list do not change the route
        // that is built.
        this.points = List.copyOf(points);
        this.dimension = dimension;
    }

    private int panelX() {
        return this.width / 2 - PANEL_WIDTH / 2;
    }

    private int panelY() {
        // The panel top sits 60px above the vertical centre, not half of PANEL_HEIGHT; the buttons
        // are placed from this same top at PANEL_HEIGHT + 10.
        return this.height / 2 - 60;
    }

    @Override
    protected void init() {
        final int fieldX = this.width / 2 - FIELD_WIDTH / 2;

        this.nameField = addRenderableWidget(new EditBox(this.font, fieldX, panelY() + 20,
                FIELD_WIDTH, 20, Component.translatable("gui.luna_npc.route.name")));
        // Names are capped at 24 characters; the hint shows the name that is used when the field
        // is left blank.
        this.nameField.setMaxLength(24);
        this.nameField.setHint(Component.literal(DEFAULT_NAME));
        setInitialFocus(this.nameField);

        this.speedButton = addRenderableWidget(Button
                .builder(ManageRoutesScreen.speedLabel(this.speed), b -> {
                    final NpcRouteSpeed[] all = NpcRouteSpeed.values();
                    // The speed steps through every NpcRouteSpeed value in declaration order and
                    // wraps from the last back to the first through the modulo.
                    this.speed = all[(this.speed.ordinal() + 1) % all.length];
                    this.speedButton.setMessage(ManageRoutesScreen.speedLabel(this.speed));
                })
                .bounds(fieldX, panelY() + 46, FIELD_WIDTH, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.luna_npc.route.speed.tooltip")))
                .build());

        final int y = panelY() + PANEL_HEIGHT + 10;
        addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.create_route.create"), b -> create())
                .bounds(this.width / 2 - 102, y, 100, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(this.width / 2 + 2, y, 100, 20).build());
    }

    /** Adds the recording as a new route, unless 100 routes already exist. */
    private void create() {
        // The limit is checked against the client's route list; when it is reached, the screen
        // closes and nothing is sent.
        if (ClientRoutes.all().size() >= 100) {
            onClose(); // full: nothing is added
            return;
        }

        // Trimming first makes a name of only spaces count as blank.
        String name = this.nameField.getValue().trim();
        if (name.isEmpty()) {
            name = DEFAULT_NAME;
        }
        final NpcRoute route = new NpcRoute(freshRouteId(name), name, this.dimension,
                this.points.stream().map(NpcRoutePoint::at).toList(), this.speed);

        // The payload carries the full list, the existing routes plus the new one, not just the
        // addition.
        final List<NpcRoute> updated = ClientRoutes.editableCopy();
        updated.add(route);
        ClientPlayNetworking.send(new UpdateRoutesPayload(updated));

        onClose();
    }

    /**
     * Turns a name into an id that no known route uses yet, appending a number if needed.
     */
    private static String freshRouteId(final String name) {
        // Lowercases the name, turns every run of characters other than a-z and 0-9 into one
        // underscore, then strips underscores at both ends; for example "My Route #2!" becomes
        // "my_route_2_" and then "my_route_2".
        final String base = name.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "_")
                .replaceAll("^_+|_+$", "");
        // A name with no ASCII letters or digits, such as "***", reduces to an empty base and
        // falls back to "route".
        final String seed = base.isEmpty() ? "route" : base;

        String id = seed;
        // The suffixes start at 2: if "patrol" is taken the id becomes "patrol_2", then
        // "patrol_3", stopping at the first id that byId returns null for.
        for (int n = 2; ClientRoutes.byId(id) != null; n++) {
            id = seed + "_" + n;
        }
        return id;
    }

    @Override
    protected void extractPanels(final GuiGraphicsExtractor g) {
        titledPanel(g, panelX(), panelY(), PANEL_WIDTH, PANEL_HEIGHT, this.title);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreenAndShow(null);
    }
}
