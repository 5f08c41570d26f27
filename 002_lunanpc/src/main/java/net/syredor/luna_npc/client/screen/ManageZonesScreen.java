/*
 * Edits a draft of the client's zone list, taken from ClientZones when the screen is built. The
 * left column lists every draft zone by name and shape, and the right column renames the selected
 * zone, toggles its inspection and starts placing a new shape. The selection is kept as a zone id
 * in selectedId rather than an index, and selectedIndex finds it again after renames and removals.
 * Save sends the whole draft in one UpdateZonesPayload and closes; Cancel and the shape buttons
 * close without sending it. init must run before rebuild or refreshControls, because both use the
 * widgets it creates.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.syredor.luna_npc.api.NpcZone;
import net.syredor.luna_npc.api.ZoneShape;
import net.syredor.luna_npc.client.ClientZoneRender;
import net.syredor.luna_npc.client.ClientZones;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.syredor.luna_npc.network.UpdateZonesPayload;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * In-game management of zones. The draft list is edited locally (renaming,
 * deleting, toggling inspection) and saved to the server in a single packet.
 * The shape buttons close the screen and start placing a new zone in the world.
 */
public class ManageZonesScreen extends LunaScreen {

    /**
     * y where both columns, the list and the name field start; the panels and the list height are
     * measured from it.
     */
    private static final int TOP = 44;
    /** Width of the zone list column. */
    private static final int LEFT_WIDTH = 150;
    /** Width of the details column. */
    private static final int RIGHT_WIDTH = 180;
    /** Horizontal gap between the two columns. */
    private static final int GAP = 12;
    /** Height reserved below the zone list for its button row. */
    private static final int BUTTON_STRIP = 24;

    private final List<NpcZone> draft;
    /**
     * Becomes empty when the draft empties; selectedIndex returns -1 whenever no draft zone has
     * this id.
     */
    private String selectedId = "";

    private SimpleSelectionList zoneList;
    private EditBox nameField;
    private Button removeButton;
    private Button inspectButton;

    public ManageZonesScreen() {
        super(Component.translatable("gui.luna_npc.zone.manage_title"));
        // Preselect the first zone so the detail controls show as soon as the screen opens.
        this.draft = ClientZones.editableCopy();
        if (!draft.isEmpty()) selectedId = draft.get(0).id();
    }

    // ── geometry ─────────────────────────────────────────────────────────────

    /** Zone-list column (left); both columns are centred together. */
    private int leftX() {
        // Centres the combined 342 px of both columns and the gap; with width 400 this gives 200 -
        // 171 = 29, and rightX is then 29 + 162 = 191.
        return width / 2 - (LEFT_WIDTH + GAP + RIGHT_WIDTH) / 2;
    }

    /** Right column for the selection details and placement. */
    private int rightX() {
        return leftX() + LEFT_WIDTH + GAP;
    }

    /** Where the columns end and the footer buttons begin. */
    private int listBottom() {
        // Leaves 56 px at the bottom for the Save/Cancel row at height - 28.
        return height - 56;
    }

    /** y of the "New placement" label, above the placement rows. */
    private int newLabelY() {
        // 66 px above listBottom, which puts the label 14 px above the first shape row at
        // listBottom - 52.
        return listBottom() - 66;
    }

    private NpcZone selected() {
        int i = selectedIndex();
        // Returns null when no draft zone carries selectedId.
        return i < 0 ? null : draft.get(i);
    }

    private int selectedIndex() {
        // Linear search by id; if two zones share an id, the first one wins.
        for (int i = 0; i < draft.size(); i++) {
            if (draft.get(i).id().equals(selectedId)) return i;
        }
        return -1;
    }

    // ── lifecycle ────────────────────────────────────────────────────────────

    @Override
    protected void init() {
        int left = leftX();
        int right = rightX();
        int buttonRowY = listBottom() - 20;

        // The list height leaves out BUTTON_STRIP so the delete button fits below it; with height
        // 300, listBottom is 244, the list runs 176 px from 44 to 220, and the button sits at 224.
        zoneList = addRenderableWidget(new SimpleSelectionList(LEFT_WIDTH, listBottom() - TOP - BUTTON_STRIP, TOP));
        zoneList.setX(left);

        removeButton = addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.zone.delete"),
                        b -> removeSelected())
                .bounds(left, buttonRowY, LEFT_WIDTH, 20).build());

        nameField = addRenderableWidget(new EditBox(font, right, TOP, RIGHT_WIDTH, 20,
                Component.translatable("gui.luna_npc.zone.name")));
        nameField.setMaxLength(24);
        // Fires on each text change and replaces the selected draft entry via withName, then
        // refills the list so its label updates; does nothing without a selection.
        nameField.setResponder(value -> {
            int index = selectedIndex();
            if (index >= 0) {
                draft.set(index, draft.get(index).withName(value));
                rebuildList();
            }
        });

        inspectButton = addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.zone.inspect"),
                        b -> toggleInspectSelected())
                .bounds(right, 68, RIGHT_WIDTH, 20).build());

        // (180 - 4) / 2 = 88, so two 88 px buttons and a 4 px gap fill the 180 px column.
        int half = (RIGHT_WIDTH - 4) / 2;
        int row1 = listBottom() - 52;
        int row2 = listBottom() - 30;
        // Two rows of two shape buttons.
        addRenderableWidget(Button.builder(shapeLabel(ZoneShape.Type.BOX),
                        b -> startPlacing(ZoneShape.Type.BOX))
                .bounds(right, row1, half, 20).build());
        addRenderableWidget(Button.builder(shapeLabel(ZoneShape.Type.CYLINDER),
                        b -> startPlacing(ZoneShape.Type.CYLINDER))
                .bounds(right + half + 4, row1, half, 20).build());
        addRenderableWidget(Button.builder(shapeLabel(ZoneShape.Type.SPHERE),
                        b -> startPlacing(ZoneShape.Type.SPHERE))
                .bounds(right, row2, half, 20).build());
        addRenderableWidget(Button.builder(shapeLabel(ZoneShape.Type.POLYGON),
                        b -> startPlacing(ZoneShape.Type.POLYGON))
                .bounds(right + half + 4, row2, half, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.zone.save"), b -> save())
                .bounds(width / 2 - 102, height - 28, 100, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(width / 2 + 2, height - 28, 100, 20).build());

        // Fills the list and syncs the controls with the current selection; because draft and
        // selectedId are fields, a re-init on resize keeps the edits.
        rebuild();
    }

    private void startPlacing(ZoneShape.Type type) {
        ClientZoneRender.startPlacing(type);
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) player.sendOverlayMessage(
                Component.translatable("message.luna_npc.zone_placing"));
        // Closing here without saving drops this screen's unsent draft edits.
        onClose();
    }

    /** Pins/unpins the selected zone's inspection, then refreshes the
     *  controls so the button shows the new state. */
    private void toggleInspectSelected() {
        NpcZone zone = selected();
        if (zone == null) return;
        // Inspection state lives in ClientZoneRender rather than in the draft, so it takes effect
        // at once, without Save.
        ClientZoneRender.toggleInspect(zone.id());
        refreshControls();
    }

    /** Drops the selected zone from the draft and selects its neighbour. */
    private void removeSelected() {
        int index = selectedIndex();
        if (index < 0) return;
        draft.remove(index);
        // Keeps the same position, or the new last one: removing index 2 of 3 leaves size 2 and
        // selects min(2, 1) = 1, while removing index 0 selects the former second zone.
        selectedId = draft.isEmpty() ? "" : draft.get(Math.min(index, draft.size() - 1)).id();
        rebuild();
    }

    private void save() {
        // Sends the full draft; deleted zones are simply absent from it.
        ClientPlayNetworking.send(new UpdateZonesPayload(draft));
        // Leave the manager once the list is saved.
        onClose();
    }

    // ── list ─────────────────────────────────────────────────────────────────

    private void rebuild() {
        rebuildList();
        refreshControls();
    }

    /** Refills the list from the draft, keeping the selected row highlighted. */
    private void rebuildList() {
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        SimpleSelectionList.Entry selectedEntry = null;
        for (NpcZone z : draft) {
            Component label = Component.literal(z.name() + "  ")
                    .append(shapeLabel(z.shape().type()).copy().withStyle(ChatFormatting.GRAY));
            // Each row reports its zone id to onZoneSelected when it is clicked.
            SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(z.id(), label, this::onZoneSelected);
            entries.add(entry);
            if (z.id().equals(selectedId)) selectedEntry = entry;
        }
        // selectedEntry stays null when no zone matches selectedId, so no row is highlighted.
        zoneList.fill(entries, selectedEntry);
    }

    private void onZoneSelected(String id) {
        selectedId = id;
        // Only the controls change; the row labels stay the same, so the list is not refilled.
        refreshControls();
    }

    private void refreshControls() {
        NpcZone zone = selected();
        boolean has = zone != null;
        nameField.visible = has;
        removeButton.active = has;
        inspectButton.visible = has;
        if (has) {
            inspectButton.setMessage(inspectLabel(zone));
            // The equality check avoids resetting the field on every refresh, which would move the
            // cursor and run the rename responder again.
            if (!nameField.getValue().equals(zone.name())) nameField.setValue(zone.name());
        }
    }

    private static Component inspectLabel(NpcZone zone) {
        return ClientZoneRender.isInspected(zone.id())
                ? Component.translatable("gui.luna_npc.zone.inspecting")
                : Component.translatable("gui.luna_npc.zone.inspect");
    }

    // ── rendering ────────────────────────────────────────────────────────────

    private static Component shapeLabel(ZoneShape.Type type) {
        // The switch covers all four shape types with no default branch.
        return Component.translatable(switch (type) {
            case BOX -> "gui.luna_npc.zone.shape.box";
            case CYLINDER -> "gui.luna_npc.zone.shape.cylinder";
            case SPHERE -> "gui.luna_npc.zone.shape.sphere";
            case POLYGON -> "gui.luna_npc.zone.shape.polygon";
        });
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        // extractPanels can run before init has created the widgets, so it draws nothing until
        // zoneList exists.
        if (zoneList == null) return; // widgets not created yet
        // Left column panel.
        panel(graphics, leftX() - 5, TOP - 5, LEFT_WIDTH + 10, listBottom() - TOP + 10);
        // Frame around the list.
        graphics.outline(zoneList.getX() - 1, zoneList.getY() - 1,
                zoneList.getWidth() + 2, zoneList.getHeight() + 2, 0xFF5A5A68);
        // The right panel extends 6 px past its column on each side, one more than the left
        // panel's 5.
        panel(graphics, rightX() - 6, TOP - 5, RIGHT_WIDTH + 12, listBottom() - TOP + 10);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        screenTitle(graphics);

        sectionTitle(graphics, Component.translatable("gui.luna_npc.zone.new_section"),
                rightX(), newLabelY());

        // With no zones, only the hint in the list column is drawn and the detail lines are
        // skipped.
        if (draft.isEmpty()) {
            graphics.centeredText(font, Component.translatable("gui.luna_npc.zone.empty"),
                    leftX() + LEFT_WIDTH / 2, TOP + 30, 0xFFC8C8D0);
            return;
        }

        NpcZone zone = selected();
        if (zone == null) return;

        // Shape and dimension are drawn at y 94 and 108, below the inspect button, which spans y
        // 68 to 88.
        graphics.text(font, shapeLabel(zone.shape().type()), rightX(), 94, 0xFFC8C8D0);
        graphics.text(font, Component.literal(zone.dimension()),
                rightX(), 108, 0xFFC8C8D0);
    }

    @Override
    public void onClose() {
        // Closes to no screen at all rather than returning to a parent.
        Minecraft.getInstance().setScreenAndShow(null);
    }
}
