/*
 * Lets the player edit a working list of NPC routes: rename them, cycle their speed, open the
 * point editor, toggle in-world inspection, delete them, and send the result to the server. All
 * edits go into the private draft list, and the selection is held as a route id that is matched to
 * a draft index by linear search whenever a control needs it. After any change, the code updates
 * the draft and then calls rebuildList, refreshControls or both to bring the left list and right
 * panel back in line. Save sends the whole draft in one payload; Cancel, starting a new route and
 * closing the screen just clear the screen, so the draft is dropped.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.syredor.luna_npc.api.NpcRoute;
import net.syredor.luna_npc.api.NpcRouteSpeed;
import net.syredor.luna_npc.client.ClientRouteRender;
import net.syredor.luna_npc.client.ClientRoutes;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.syredor.luna_npc.network.UpdateRoutesPayload;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * The route management screen — list of routes on the left, controls to the
 * right. Nothing is committed until <em>Save</em> is pressed, which sends the
 * whole draft to the server.
 */
public class ManageRoutesScreen extends LunaScreen {

    /** The list entry currently selected — drives the right-hand panel. */
    private String selectedId = "";

    /** Working copy; the server never sees it until {@link #save} is pressed. */
    private final List<NpcRoute> draft;

    /**
     * Layout constants in pixels: TOP is the y of the first row, and the two column widths plus
     * GAP make up the centred block.
     */
    private static final int TOP = 44;
    private static final int LEFT_WIDTH = 150;
    private static final int RIGHT_WIDTH = 180;
    private static final int GAP = 12;
    // Room kept below the list for the delete button.
    private static final int BUTTON_STRIP = 24;

    /**
     * Created in init and read by refreshControls, rebuildList and extractPanels, so those methods
     * must not run before init.
     */
    private SimpleSelectionList routeList;
    private EditBox nameField;
    private Button speedButton;
    private Button editPointsButton;
    private Button inspectButton;
    private Button removeButton;

    public ManageRoutesScreen() {
        this(ClientRoutes.editableCopy(), "");
    }

    /**
     * Opens the screen over an existing draft and selection; falls back to the
     * first route when the given id is not in the draft.
     */
    ManageRoutesScreen(final List<NpcRoute> draft, final String selectedId) {
        super(Component.translatable("gui.luna_npc.route.manage_title"));
        // Copies the list so that adding, removing or replacing entries here leaves the caller's
        // list unchanged; the route objects are shared, but edits replace them through with* calls
        // rather than changing them.
        this.draft = new ArrayList<>(draft);
        this.selectedId = selectedId;
        // If no draft route has the given id, for example on the no-argument path, the first route
        // is selected; an empty draft leaves no selection.
        if (this.selectedIndex() < 0 && !this.draft.isEmpty()) {
            this.selectedId = this.draft.getFirst().id();
        }
    }

    /**
     * Centres the combined 150 + 12 + 180 = 342 px block: on a 400 px wide screen leftX is 200 -
     * 171 = 29 and rightX is 29 + 150 + 12 = 191.
     */
    private int leftX() {
        return this.width / 2 - (LEFT_WIDTH + GAP + RIGHT_WIDTH) / 2;
    }

    private int rightX() {
        return this.leftX() + LEFT_WIDTH + GAP;
    }

    /**
     * Stops 56 px above the bottom so the Save and Cancel row at height - 28 has room.
     */
    private int listBottom() {
        return this.height - 56;
    }

    private NpcRoute selected() {
        final int index = this.selectedIndex();
        return index < 0 ? null : this.draft.get(index);
    }

    /**
     * Returns -1 when no route has the selected id, which every caller treats as nothing selected.
     */
    private int selectedIndex() {
        for (int i = 0; i < this.draft.size(); i++) {
            if (this.draft.get(i).id().equals(this.selectedId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void init() {
        final int left = this.leftX();
        final int right = this.rightX();

        // The list's height leaves BUTTON_STRIP free for the delete button: with a height of 240,
        // listBottom is 184, the list is 184 - 44 - 24 = 116 tall and the delete button sits at y
        // 164.
        this.routeList = this.addRenderableWidget(new SimpleSelectionList(LEFT_WIDTH, this.listBottom() - TOP - BUTTON_STRIP, TOP));
        this.routeList.setX(left);
        this.removeButton = this.addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.route.delete"), button -> this.removeSelected())
            .bounds(left, this.listBottom() - 20, LEFT_WIDTH, 20)
            .build());

        this.nameField = this.addRenderableWidget(new EditBox(this.font, right, TOP, RIGHT_WIDTH, 20, Component.translatable("gui.luna_npc.route.name")));
        this.nameField.setMaxLength(24);
        // Every keystroke replaces the selected route with a renamed copy and rebuilds the list so
        // the label matches at once; when nothing is selected the typed text is not stored.
        this.nameField.setResponder(value -> {
            final int index = this.selectedIndex();
            if (index >= 0) {
                this.draft.set(index, this.draft.get(index).withName(value));
                this.rebuildList();
            }
        });
        // Starts with an empty label because refreshControls sets the current speed text.
        this.speedButton = this.addRenderableWidget(Button.builder(Component.empty(), button -> this.cycleSpeed())
            .bounds(right, TOP + 24, RIGHT_WIDTH, 20)
            .tooltip(Tooltip.create(Component.translatable("gui.luna_npc.route.speed.tooltip")))
            .build());
        this.editPointsButton = this.addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.route.edit_points"), button -> this.editPoints())
            .bounds(right, TOP + 48, RIGHT_WIDTH, 20)
            .build());
        this.inspectButton = this.addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.route.inspect"), button -> this.toggleInspectSelected())
            .bounds(right, TOP + 72, RIGHT_WIDTH, 20)
            .build());

        this.addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.route.new"), button -> this.startNewRoute())
            .bounds(right, this.listBottom() - 20, RIGHT_WIDTH, 20)
            .tooltip(Tooltip.create(Component.translatable("gui.luna_npc.route.new.tooltip")))
            .build());
        this.addRenderableWidget(
            Button.builder(Component.translatable("gui.luna_npc.route.save"), button -> this.save()).bounds(this.width / 2 - 102, this.height - 28, 100, 20).build()
        );
        this.addRenderableWidget(
            Button.builder(CommonComponents.GUI_CANCEL, button -> this.onClose()).bounds(this.width / 2 + 2, this.height - 28, 100, 20).build()
        );

        // Runs after all widgets exist because both methods write to them; rebuildList also
        // restores the highlighted entry from selectedId.
        this.rebuildList();
        this.refreshControls();
    }

    /**
     * Begins placing a new route in the world, tells the player so, and closes the screen.
     */
    private void startNewRoute() {
        // Does nothing once the draft holds 100 routes.
        if (this.draft.size() >= 100) {
            return;
        }

        ClientRouteRender.startNewRoute();
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            player.sendOverlayMessage(
                Component.translatable("message.luna_npc.route_placing")
            );
        }

        // Closing here drops any unsaved draft changes, since only save sends them.
        this.onClose();
    }


    private void cycleSpeed() {
        final int index = this.selectedIndex();
        if (index < 0) {
            return;
        }
        final NpcRouteSpeed[] speeds = NpcRouteSpeed.values();
        final NpcRoute route = this.draft.get(index);
        // Moves to the next enum constant and wraps around: with three speeds, ordinal 2 becomes
        // (2 + 1) % 3 = 0.
        this.draft.set(index, route.withSpeed(speeds[(route.speed().ordinal() + 1) % speeds.length]));
        this.refreshControls();
    }

    private void editPoints() {
        final int index = this.selectedIndex();
        if (index < 0) {
            return;
        }
        // The point editor gets the whole draft and the index of the route to edit.
        Minecraft.getInstance().setScreenAndShow(new EditRouteScreen(this.draft, index));
    }

    /**
     * Toggles whether the selected route's definition is being rendered.
     */
    private void toggleInspectSelected() {
        // Inspection state lives in ClientRouteRender by route id, not in the draft, so it is
        // unaffected by Save or Cancel.
        final NpcRoute route = this.selected();
        if (route != null) {
            ClientRouteRender.toggleInspect(route.id());
            this.refreshControls();
        }
    }

    private void removeSelected() {
        final int index = this.selectedIndex();
        if (index < 0) {
            return;
        }
        this.draft.remove(index);
        // Select the route that moved into the removed slot, or the new last one.
        this.selectedId = this.draft.isEmpty() ? "" : this.draft.get(Math.min(index, this.draft.size() - 1)).id();
        // Example: removing index 2 from three routes leaves two, so min(2, 1) selects the route
        // now at index 1.
        this.rebuildList();
        this.refreshControls();
    }

    private void save() {
        // Sends the full list, so routes deleted here are simply absent from what the server
        // receives.
        ClientPlayNetworking.send(new UpdateRoutesPayload(this.draft));
        this.onClose();
    }

    /**
     * Builds one entry per draft route, labelled with the name and a grey point count; clicking an
     * entry changes only the selection and the right panel. If no route matches selectedId, the
     * list is filled with a null selection.
     */
    private void rebuildList() {
        final List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        SimpleSelectionList.Entry selectedEntry = null;
        for (final NpcRoute route : this.draft) {
            final Component label = Component.literal(route.name() + "  ")
                .append(Component.translatable("gui.luna_npc.route.point_count", route.size()).withStyle(ChatFormatting.GRAY));
            final SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(route.id(), label, id -> {
                this.selectedId = id;
                this.refreshControls();
            });
            entries.add(entry);
            if (route.id().equals(this.selectedId)) {
                selectedEntry = entry;
            }
        }
        this.routeList.fill(entries, selectedEntry);
    }

    /**
     * Hides the right-hand controls when nothing is selected, but only disables the delete button,
     * which stays visible.
     */
    private void refreshControls() {
        final NpcRoute route = this.selected();
        final boolean has = route != null;
        this.nameField.visible = has;
        this.speedButton.visible = has;
        this.editPointsButton.visible = has;
        this.inspectButton.visible = has;
        this.removeButton.active = has;
        if (!has) {
            return;
        }
        this.speedButton.setMessage(speedLabel(route.speed()));
        this.inspectButton.setMessage(Component.translatable(
            ClientRouteRender.isInspected(route.id()) ? "gui.luna_npc.route.inspecting" : "gui.luna_npc.route.inspect"));
        // Only overwrite the box when it differs, so typing in it is left alone.
        if (!this.nameField.getValue().equals(route.name())) {
            this.nameField.setValue(route.name());
        }
    }

    /**
     * Builds the translation key from the speed's serialized name; it is public and static, so it
     * needs no screen instance.
     */
    public static Component speedLabel(final NpcRouteSpeed speed) {
        return Component.translatable("gui.luna_npc.route.speed").append(": ")
            .append(Component.translatable("gui.luna_npc.route.speed." + speed.getSerializedName()));
    }

    @Override
    protected void extractPanels(final GuiGraphicsExtractor graphics) {
        // routeList is null until init has run, so panels are skipped before then.
        if (this.routeList == null) {
            return;
        }
        // The left panel spans the list and the delete strip, with a 5 px margin on each side.
        panel(graphics, this.leftX() - 5, TOP - 5, LEFT_WIDTH + 10, (this.listBottom() - TOP) + 10);
        // Outline the list itself.
        graphics.outline(this.routeList.getX() - 1, this.routeList.getY() - 1, this.routeList.getWidth() + 2, this.routeList.getHeight() + 2, 0xFF5A5A68);
        panel(graphics, this.rightX() - 6, TOP - 5, RIGHT_WIDTH + 12, (this.listBottom() - TOP) + 10);
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        this.screenTitle(graphics);

        // With no routes, the screen shows only a wrapped hint in the left column and no details.
        if (this.draft.isEmpty()) {
            graphics.textWithWordWrap(
                this.font,
                Component.translatable("gui.luna_npc.route.empty"),
                this.leftX() + 6,
                TOP + 30,
                LEFT_WIDTH - 12,
                0xFFC8C8D0
            );
            return;
        }

        final NpcRoute route = this.selected();
        if (route == null) {
            return;
        }
        // The details start below the four control rows, which end at TOP + 92.
        final int y = TOP + 100;
        graphics.text(this.font, Component.literal(route.dimension()), this.rightX(), y, 0xFFC8C8D0);
        graphics.text(
            this.font,
            Component.translatable("gui.luna_npc.route.length", Math.round(routeLength(route))),
            this.rightX(),
            y + 12,
            0xFFC8C8D0
        );
        // Relies on the selected route having a point at index 0 for its anchor position.
        graphics.text(
            this.font,
            Component.translatable("gui.luna_npc.route.anchor", route.point(0).pos().toShortString()),
            this.rightX(),
            y + 24,
            0xFFC8C8D0
        );
    }

    /**
     * Adds the straight-line distance between each pair of consecutive points: (0,0,0) to (3,4,0)
     * adds sqrt(25) = 5. A route with fewer than two points has length 0.
     */
    private static double routeLength(final NpcRoute route) {
        double length = 0.0;
        for (int i = 1; i < route.size(); i++) {
            length += Math.sqrt(route.point(i - 1).pos().distSqr(route.point(i).pos()));
        }
        return length;
    }

    @Override
    public void onClose() {
        // Clears the screen instead of going back to an earlier one; the draft is not sent.
        Minecraft.getInstance().setScreenAndShow(null);
    }
}
