/*
 * Edits one farm sub-type, with sliders for its numeric settings and a searchable toggle list for
 * the crop whitelist, and hands a new NpcFarmSubType to onApply on close. The constructor collects
 * every registered block that NpcFarmController accepts as farmable and sorts them by lower-cased
 * display name. Each keystroke in the search box refilters that fixed option list and refills the
 * list widget. Clicking a row toggles its id in selectedCrops, and each row checks that set for
 * its own state. An empty set is shown as the "all crops" label.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.syredor.luna_npc.api.NpcFarmSubType;
import net.syredor.luna_npc.client.util.FuzzySearch;
import net.syredor.luna_npc.client.widget.LabeledSlider;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.syredor.luna_npc.job.NpcFarmController;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;

/**
 * Edit one {@link NpcFarmSubType}: its weight, radius, chest radius, capacity,
 * idle-deposit time, and which crop blocks it harvests (empty = all crops).
 */
public class EditFarmSubTypeScreen extends LunaScreen {

    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 276;
    /**
     * Vertical offsets from the panel top for the crop header, search box and list. The list
     * offset is also where its outline is drawn.
     */
    private static final int CROP_TITLE_OFFSET = 130;
    private static final int SEARCH_OFFSET = 142;
    private static final int LIST_TOP_OFFSET = 162;
    private static final int LIST_HEIGHT = 76;

    /**
     * search joins the registry id and the display name, so a query can match either.
     */
    private record CropOption(String id, Component label, String search) {}

    private final LunaScreen parent;
    private final Consumer<NpcFarmSubType> onApply;

    private int weight;
    private int radius;
    private int chestRadius;
    private int capacity;
    private int idleDepositSeconds;
    /**
     * Insertion-ordered, so selections keep the order they were made in, and duplicate ids from
     * the incoming list collapse into one.
     */
    private final Set<String> selectedCrops = new LinkedHashSet<>();
    private final List<CropOption> cropOptions = new ArrayList<>();

    /**
     * Kept on the screen rather than in the widget, so init can restore the search text and filter
     * when the screen is rebuilt.
     */
    private String query = "";
    private SimpleSelectionList cropList;

    public EditFarmSubTypeScreen(LunaScreen parent, NpcFarmSubType subType, Consumer<NpcFarmSubType> onApply) {
        super(Component.translatable("gui.luna_npc.edit_farm.title"));
        this.parent = parent;
        this.onApply = onApply;
        this.weight = subType.weightPercent();
        this.radius = subType.radius();
        this.chestRadius = subType.chestRadius();
        this.capacity = subType.capacity();
        this.idleDepositSeconds = subType.idleDepositSeconds();
        this.selectedCrops.addAll(subType.cropBlockIds());

        // Walks the whole block registry once per screen, keeping only blocks that isFarmableBlock
        // accepts.
        for (Block block : BuiltInRegistries.BLOCK) {
            if (NpcFarmController.isFarmableBlock(block)) {
                String id = BuiltInRegistries.BLOCK.getKey(block).toString();
                this.cropOptions.add(new CropOption(id, block.getName(), id + " " + block.getName().getString()));
            }
        }
        // The sort ignores case. List.sort is stable, so names that compare equal keep their
        // registry order.
        this.cropOptions.sort(Comparator.comparing(o -> o.label().getString().toLowerCase(Locale.ROOT)));
    }

    private int panelX() {
        return this.width / 2 - PANEL_WIDTH / 2;
    }

    private int panelY() {
        return this.height / 2 - PANEL_HEIGHT / 2;
    }

    @Override
    protected void init() {
        // This screen uses a 12 px inset, giving rows 300 - 24 = 276 px wide.
        int contentX = this.panelX() + 12;
        int y = this.panelY();
        int rowWidth = PANEL_WIDTH - 12 * 2;

        // Each slider carries its own tooltip.
        LabeledSlider weightSlider = new LabeledSlider(contentX, y + 16, rowWidth, 18,
            Component.translatable("gui.luna_npc.edit_subtype.weight"), 0.0F, 100.0F, this.weight,
            v -> Math.round(v.floatValue()) + "%", v -> this.weight = Math.round(v.floatValue()));
        weightSlider.setTooltip(Tooltip.create(Component.translatable("gui.luna_npc.edit_subtype.weight.tooltip")));
        this.addRenderableWidget(weightSlider);

        // Radius runs from 1 to 64 blocks, and chest radius below it from 1 to 32.
        LabeledSlider radiusSlider = new LabeledSlider(contentX, y + 40, rowWidth, 16,
            Component.translatable("gui.luna_npc.edit_farm.radius"), 1.0F, 64.0F, this.radius,
            v -> String.valueOf(Math.round(v.floatValue())), v -> this.radius = Math.round(v.floatValue()));
        radiusSlider.setTooltip(Tooltip.create(Component.translatable("gui.luna_npc.edit_farm.radius.tooltip")));
        this.addRenderableWidget(radiusSlider);

        LabeledSlider chestSlider = new LabeledSlider(contentX, y + 62, rowWidth, 16,
            Component.translatable("gui.luna_npc.edit_farm.chest_radius"), 1.0F, 32.0F, this.chestRadius,
            v -> String.valueOf(Math.round(v.floatValue())), v -> this.chestRadius = Math.round(v.floatValue()));
        chestSlider.setTooltip(Tooltip.create(Component.translatable("gui.luna_npc.edit_farm.chest_radius.tooltip")));
        this.addRenderableWidget(chestSlider);

        // Capacity and idle-deposit seconds both range from 0 to 1000. The idle value is shown
        // with an "s" suffix.
        LabeledSlider capacitySlider = new LabeledSlider(contentX, y + 84, rowWidth, 16,
            Component.translatable("gui.luna_npc.edit_farm.capacity"), 0.0F, 1000.0F, this.capacity,
            v -> String.valueOf(Math.round(v.floatValue())), v -> this.capacity = Math.round(v.floatValue()));
        capacitySlider.setTooltip(Tooltip.create(Component.translatable("gui.luna_npc.edit_farm.capacity.tooltip")));
        this.addRenderableWidget(capacitySlider);

        LabeledSlider idleSlider = new LabeledSlider(contentX, y + 106, rowWidth, 16,
            Component.translatable("gui.luna_npc.edit_farm.idle_deposit"), 0.0F, 1000.0F, this.idleDepositSeconds,
            v -> Math.round(v.floatValue()) + "s", v -> this.idleDepositSeconds = Math.round(v.floatValue()));
        idleSlider.setTooltip(Tooltip.create(Component.translatable("gui.luna_npc.edit_farm.idle_deposit.tooltip")));
        this.addRenderableWidget(idleSlider);

        // Crop list (empty selection = all crops) with a search field.
        EditBox search = new EditBox(this.font, contentX, y + SEARCH_OFFSET, rowWidth, 16, Component.translatable("gui.luna_npc.item_picker.search"));
        search.setMaxLength(100);
        search.setHint(Component.translatable("gui.luna_npc.item_picker.search"));
        search.setValue(this.query);
        // Each change stores the query first, then rebuilds, so rebuildList filters on the new
        // text.
        search.setResponder(value -> {
            this.query = value;
            this.rebuildList();
        });
        this.addRenderableWidget(search);

        this.cropList = this.addRenderableWidget(new SimpleSelectionList(rowWidth, LIST_HEIGHT, y + 162));
        this.cropList.setX(contentX);

        this.addRenderableWidget(
            Button.builder(CommonComponents.GUI_DONE, button -> this.onClose())
                .bounds(this.width / 2 - 50, y + PANEL_HEIGHT - 28, 100, 20).build()
        );

        // Fills the list for the current query, which is empty on first open, so every option
        // matches.
        this.rebuildList();
    }

    /**
     * Keeps options whose combined id and name text matches the query. No row is passed as
     * selected, because each row checks selectedCrops for its own state.
     */
    private void rebuildList() {
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        for (CropOption option : this.cropOptions) {
            if (!FuzzySearch.matches(this.query, option.search())) {
                continue;
            }
            entries.add(new SimpleSelectionList.Entry(option.id(), option.label(), this::toggleCrop, null, () -> this.selectedCrops.contains(option.id())));
        }
        this.cropList.fill(entries, null);
    }

    /**
     * Set.remove returns false when the id was absent, and only then is it added. One call flips
     * its membership either way.
     */
    private void toggleCrop(String id) {
        if (!this.selectedCrops.remove(id)) {
            this.selectedCrops.add(id);
        }
    }

    @Override
    public void onClose() {
        // The set is copied into a list in selection order. An empty list stands for all crops.
        this.onApply.accept(new NpcFarmSubType(this.weight, this.radius, this.chestRadius,
            this.capacity, this.idleDepositSeconds, new ArrayList<>(this.selectedCrops)));
        Minecraft.getInstance().setScreenAndShow(this.parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        titledPanel(graphics, this.panelX(), this.panelY(), PANEL_WIDTH, PANEL_HEIGHT, this.title);
        // Outlines the crop list at LIST_TOP_OFFSET with the same 276 px width and LIST_HEIGHT.
        graphics.outline(this.panelX() + 12, this.panelY() + LIST_TOP_OFFSET, PANEL_WIDTH - 12 * 2, LIST_HEIGHT, 0xFF5A5A68);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int contentX = this.panelX() + 12;
        int y = this.panelY();
        // Only the crop-list section header needs a label; the rest are slider display names.
        graphics.text(this.font, Component.translatable("gui.luna_npc.edit_farm.crops"), contentX, y + CROP_TITLE_OFFSET, 0xFFE0C060);
        // With nothing selected, the "all crops" note is right-aligned on the header line: x =
        // panelX + 300 - 12 - text width.
        if (this.selectedCrops.isEmpty()) {
            Component all = Component.translatable("gui.luna_npc.edit_farm.all_crops");
            graphics.text(this.font, all, this.panelX() + PANEL_WIDTH - 12 - this.font.width(all), y + CROP_TITLE_OFFSET, 0xFFC8C8D0);
        }
    }
}
