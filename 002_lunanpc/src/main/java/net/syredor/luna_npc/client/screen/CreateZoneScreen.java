/*
 * Collects a name, a height-ignoring flag and a surface mode for a zone whose shape and dimension
 * are fixed by the constructor. On Create it builds an NpcZone, appends it to the list from
 * ClientZones.editableCopy() and sends that list in one UpdateZonesPayload. Its id comes from the
 * typed name and is made unique against ClientZones. All widgets are placed relative to the
 * centred panel. Each frame a warning may be drawn below the panel, depending on the shape and the
 * flag.
 */
package net.syredor.luna_npc.client.screen;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.syredor.luna_npc.api.NpcWarnings;
import net.syredor.luna_npc.api.NpcZone;
import net.syredor.luna_npc.api.SurfaceMode;
import net.syredor.luna_npc.api.ZoneShape;
import net.syredor.luna_npc.client.ClientZones;
import net.syredor.luna_npc.network.UpdateZonesPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * The small popup asking for an optional name and options for a new zone.
 * {@link #create()} sends the updated zone list; Escape / Cancel just closes.
 */
public class CreateZoneScreen extends LunaScreen {
    private static final int PANEL_WIDTH = 220;
    private static final int PANEL_HEIGHT = 96;
    private static final int FIELD_WIDTH = 200;
    private static final String DEFAULT_NAME = "Zone";
    private static final int WARNING_COLOR = 0xFFE33B3B;

    private final ZoneShape shape;
    private final String dimension;

    private EditBox nameField;
    private Button surfaceButton;
    private boolean ignoreHeight;
    private SurfaceMode surfaceMode = SurfaceMode.ANYWHERE;

    public CreateZoneScreen(ZoneShape shape, String dimension) {
        super(Component.translatable("gui.luna_npc.create_zone.title"));
        this.shape = shape;
        this.dimension = dimension;
    }

    private int panelX() {
        return width / 2 - PANEL_WIDTH / 2;
    }

    private int panelY() {
        // Shifted 25 px above centre to leave room below the panel for the warning text at
        // PANEL_HEIGHT + 6 and the buttons at PANEL_HEIGHT + 30.
        return height / 2 - PANEL_HEIGHT / 2 - 25;
    }

    @Override
    protected void init() {
        int fieldX = width / 2 - FIELD_WIDTH / 2;
        nameField = addRenderableWidget(new EditBox(font, fieldX, panelY() + 20, FIELD_WIDTH, 20,
                Component.translatable("gui.luna_npc.zone.name")));
        // The hint shows DEFAULT_NAME, which create() also uses when the field is left blank.
        nameField.setMaxLength(24);
        nameField.setHint(Component.literal(DEFAULT_NAME));
        setInitialFocus(nameField);

        // selected(ignoreHeight) restores the field's value whenever init runs again, and the
        // listener writes each toggle back to it.
        addRenderableWidget(Checkbox.builder(Component.translatable("gui.luna_npc.create_zone.ignore_height"), font)
                .pos(fieldX, panelY() + 46)
                .selected(ignoreHeight)
                .onValueChange((box, value) -> ignoreHeight = value)
                .build());

        // Cycles through the surface modes on each click.
        surfaceButton = addRenderableWidget(Button.builder(surfaceModeLabel(surfaceMode), button -> {
            surfaceMode = nextMode(surfaceMode);
            surfaceButton.setMessage(surfaceModeLabel(surfaceMode));
        }).bounds(fieldX, panelY() + 68, FIELD_WIDTH, 20).build());

        // Create sits 4 px left of centre and Cancel 2 px right, each 100 px wide, so they leave a
        // 4 px gap.
        int buttonY = panelY() + PANEL_HEIGHT + 30;
        addRenderableWidget(
                Button.builder(Component.translatable("gui.luna_npc.create_zone.create"), button -> create())
                        .bounds(width / 2 - 102, buttonY, 100, 20)
                        .build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
                .bounds(width / 2 + 2, buttonY, 100, 20)
                .build());
    }

    private static SurfaceMode nextMode(SurfaceMode mode) {
        SurfaceMode[] values = SurfaceMode.values();
        // Wraps with modulo. With three constants, ordinal 2 gives (2 + 1) % 3 = 0, back to the
        // first.
        return values[(mode.ordinal() + 1) % values.length];
    }

    private static Component surfaceModeLabel(SurfaceMode mode) {
        String key = switch (mode) {
            case ANYWHERE -> "gui.luna_npc.create_zone.surface.anywhere";
            case SURFACE_ONLY -> "gui.luna_npc.create_zone.surface.surface";
            case CAVES_ONLY -> "gui.luna_npc.create_zone.surface.caves";
        };
        return Component.translatable("gui.luna_npc.create_zone.surface_mode")
                .append(": ")
                .append(Component.translatable(key));
    }

    private void create() {
        // At 50 or more known zones the screen just closes and nothing is sent.
        if (ClientZones.all().size() >= 50) {
            onClose();
            return;
        }
        // Trimming makes a whitespace-only name count as empty.
        String name = nameField.getValue().trim();
        if (name.isEmpty()) {
            name = DEFAULT_NAME;
        }
        NpcZone zone = new NpcZone(freshZoneId(name), name, dimension, shape, ignoreHeight, surfaceMode);
        List<NpcZone> updated = ClientZones.editableCopy();
        updated.add(zone);
        // The server receives the full list, not only the new zone.
        ClientPlayNetworking.send(new UpdateZonesPayload(updated));
        onClose();
    }

    /** A zone id derived from the name, suffixed if it already exists. */
    private String freshZoneId(String name) {
        // Runs of any other characters collapse to one underscore, then edge underscores are
        // stripped. For example, "My Zone!" becomes "my zone!", then "my_zone_", then "my_zone".
        String base = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        // Names with no ASCII letters or digits, such as "!!!", end up empty here.
        if (base.isEmpty()) {
            base = "zone";
        }
        if (ClientZones.byId(base) == null) {
            return base;
        }
        // Suffixes start at 2. If "my_zone" and "my_zone_2" are both known, the loop stops at 3
        // and returns "my_zone_3". Only zones in ClientZones are checked.
        int n = 2;
        while (ClientZones.byId(base + "_" + n) != null) {
            n++;
        }
        return base + "_" + n;
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        titledPanel(graphics, panelX(), panelY(), PANEL_WIDTH, PANEL_HEIGHT,
                Component.translatable("gui.luna_npc.create_zone.title"));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // Checked every frame, so the warning follows the checkbox at once.
        if (NpcWarnings.zoneFlatNoSpawns(shape, ignoreHeight)) {
            graphics.textWithWordWrap(font, Component.translatable("gui.luna_npc.create_zone.flat_warning"),
                    panelX() + 10, panelY() + PANEL_HEIGHT + 6, FIELD_WIDTH, WARNING_COLOR);
        }
    }

    @Override
    public void onClose() {
        // Cancel, Escape and both exits from create() end here.
        Minecraft.getInstance().setScreenAndShow(null);
    }
}
