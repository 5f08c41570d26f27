/*
 * Edits the enchantments on one NPC item and hands the result to onSave. The constructor resolves
 * the item and finds every registry enchantment that supports it, sorted by display name. It also
 * seeds a private level map from the current list, clamped to 0–10. init builds the list on the
 * left and one level slider on the right. Selecting a row points the slider at that enchantment,
 * and moving the slider writes its rounded value into the map. Save sends every enchantment at
 * level 1 or more in list order and reopens the parent; cancel reopens the parent without calling
 * onSave.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.syredor.luna_npc.api.NpcItemEnchant;
import net.syredor.luna_npc.client.widget.LabeledSlider;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.syredor.luna_npc.npc.NpcEquipment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Enchant an item: every enchantment valid for the item on the left, a level slider for the
 * selection on the right, and the item model rendered large in the middle. The final list goes
 * back through {@code onSave}.
 */
public class EnchantItemScreen extends LunaScreen {

    /**
     * Pixel layout. The list, centre and detail columns plus two gaps add up to 400, which listX
     * centres on the screen.
     */
    private static final int TOP = 54;
    private static final int CONTENT_HEIGHT = 160;
    private static final int LIST_WIDTH = 158;
    private static final int CENTER_WIDTH = 76;
    private static final int DETAIL_WIDTH = 150;
    private static final int GAP = 8;
    private static final int ROW_HEIGHT = 18;

    /** Scale of the preview item model. */
    private static final float ITEM_SCALE = 2.5F;

    /** Level past vanilla's cap — allowed, but flagged in the warning color. */
    private static final int WARNING_COLOR = 0xFFE33B3B;

    /** Stand-in icon for enchantments, which have no sprite of their own. */
    private static final ItemStack ENCHANT_ICON = new ItemStack(Items.ENCHANTED_BOOK);
    private static final SimpleSelectionList.IconRenderer ENCHANT_ICON_RENDERER =
            (graphics, x, yMiddle) -> graphics.item(ENCHANT_ICON, x, yMiddle - 8);

    private final Screen parent;
    private final ItemStack stack;
    private final Consumer<List<NpcItemEnchant>> onSave;

    /** Valid enchantment id → holder, sorted alphabetically by display name. */
    private final LinkedHashMap<String, Holder<Enchantment>> validById = new LinkedHashMap<>();
    /** Working levels for every valid enchantment — 0 means off. */
    private final Map<String, Integer> levels = new HashMap<>();

    private SimpleSelectionList enchantList;
    private LabeledSlider levelSlider;

    /**
     * Empty means nothing is selected. Every use checks validById.containsKey, so an id outside
     * the map also counts as no selection.
     */
    private String selectedId = "";

    public EnchantItemScreen(Screen parent, String itemId, List<NpcItemEnchant> current,
                             Consumer<List<NpcItemEnchant>> onSave) {
        super(Component.translatable("gui.luna_npc.enchant.title"));
        this.parent = parent;
        this.onSave = onSave;
        // Resolved once. An empty stack leaves validById empty, which shows the none message and
        // hides the slider.
        this.stack = NpcEquipment.resolve(itemId);

        // Seed the working levels; the screen works on its own copy, so cancel never writes anything.
        Map<String, Integer> seed = new HashMap<>();
        // A repeated enchantId in current keeps its last level. Ids that are not valid for this
        // item never reach levels, so save leaves them out.
        for (NpcItemEnchant enchant : current) seed.put(enchant.enchantId(), enchant.level());

        HolderLookup.RegistryLookup<Enchantment> lookup = enchantmentLookup();
        // A null lookup or an empty stack skips discovery, and the screen still opens with nothing
        // to edit.
        if (lookup != null && !stack.isEmpty()) {
            // The case-insensitive name sort fixes the order used by the list, by auto-selection
            // and by the saved result.
            List<Holder.Reference<Enchantment>> found = lookup.listElements()
                    .filter(holder -> holder.value().isSupportedItem(stack))
                    .sorted(Comparator.comparing(holder -> holder.value().description().getString(),
                            String.CASE_INSENSITIVE_ORDER))
                    .toList();
            for (Holder.Reference<Enchantment> holder : found) {
                String id = holder.key().identifier().toString();
                validById.put(id, holder);
                // Seeded levels are clamped to the slider's range: 12 becomes 10 and -1 becomes 0.
                // Valid enchantments missing from current start at 0, off.
                levels.put(id, clampLevel(seed.getOrDefault(id, 0)));
            }
        }

        // Auto-select whatever starts enabled, else the first valid enchantment.
        for (String id : validById.keySet()) {
            // The loop runs in alphabetical order, so the first enabled enchantment by name is
            // chosen.
            if (levels.getOrDefault(id, 0) >= 1) {
                selectedId = id;
                break;
            }
        }
        if (selectedId.isEmpty() && !validById.isEmpty()) {
            selectedId = validById.keySet().iterator().next();
        }
    }

    /** The enchantment registry from the client's connection, else its level; null if neither exists. */
    private static HolderLookup.RegistryLookup<Enchantment> enchantmentLookup() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() != null) {
            // The connection's registries are tried before the level's. lookupOrThrow throws,
            // rather than returning null, if that access has no enchantment registry.
            return minecraft.getConnection().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        }
        if (minecraft.level != null) {
            return minecraft.level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        }
        return null;
    }

    private static int clampLevel(int level) {
        // The bounds match the slider's 0 to 10 range, so stored and displayed levels agree.
        return Math.max(0, Math.min(10, level));
    }

    // --- Layout ---

    private int listX() {
        // Centres the 400-pixel row of columns. With width 480, listX is 40, centerX is 206 and
        // detailX is 290.
        return width / 2 - (LIST_WIDTH + GAP + CENTER_WIDTH + GAP + DETAIL_WIDTH) / 2;
    }

    private int centerX() {
        return listX() + LIST_WIDTH + GAP;
    }

    private int detailX() {
        return centerX() + CENTER_WIDTH + GAP;
    }

    @Override
    protected void init() {
        enchantList = addRenderableWidget(
                new SimpleSelectionList(LIST_WIDTH, CONTENT_HEIGHT, TOP, ROW_HEIGHT));
        enchantList.setX(listX());

        int controlX = detailX() + 8;
        // The slider sits 38 pixels below the panel top, under the level label drawn at TOP + 26.
        // Its label shows the value rounded to a whole level.
        levelSlider = addRenderableWidget(new LabeledSlider(controlX, TOP + 38, DETAIL_WIDTH - 16, 20,
                Component.empty(), 0.0F, 10.0F,
                currentLevel(selectedId), value -> String.valueOf(Math.round(value)), this::onLevelChanged));

        // The buttons sit 12 pixels below the 160-pixel panels, 4 pixels apart around the screen
        // centre.
        int bottomY = TOP + CONTENT_HEIGHT + 12;
        addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.enchant.save"), b -> save())
                .bounds(width / 2 - 102, bottomY, 100, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(width / 2 + 2, bottomY, 100, 20).build());

        // rebuildList needs enchantList and refreshDetail needs levelSlider, so both run only
        // after the widgets exist.
        rebuildList();
        refreshDetail();
    }

    private void rebuildList() {
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        SimpleSelectionList.Entry selected = null;
        for (Map.Entry<String, Holder<Enchantment>> holder : validById.entrySet()) {
            String id = holder.getKey();
            // The enabled check is a supplier that reads levels each time it is called, so a
            // slider change shows without rebuilding the list.
            SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(id,
                    holder.getValue().value().description().copy(),
                    this::onEnchantSelected, ENCHANT_ICON_RENDERER,
                    () -> levels.getOrDefault(id, 0) >= 1);
            entries.add(entry);
            if (id.equals(selectedId)) {
                selected = entry;
            }
        }
        // selected stays null when selectedId matches no entry.
        enchantList.fill(entries, selected);
    }

    // --- Selection wiring ---

    private void onEnchantSelected(String id) {
        this.selectedId = id;
        refreshDetail();
    }

    private void onLevelChanged(float value) {
        if (validById.containsKey(selectedId)) {
            // Rounds and clamps the value, so a slider value of 3.6 stores 4. Changes are ignored
            // while no valid enchantment is selected.
            levels.put(selectedId, clampLevel(Math.round(value)));
        }
    }

    /** Shows the slider and loads its level for the current selection. */
    private void refreshDetail() {
        boolean hasSelection = validById.containsKey(selectedId);
        // The slider is hidden while nothing valid is selected, so it can't edit a missing entry.
        levelSlider.visible = hasSelection;
        if (hasSelection) {
            // Loads the stored level for the new selection, so the slider never keeps the previous
            // enchantment's value.
            levelSlider.setValue(currentLevel(selectedId));
        }
    }

    private int currentLevel(String id) {
        return levels.getOrDefault(id, 0);
    }

    /** True when any valid enchantment sits above vanilla's cap (drives the level warning). */
    private boolean anyAboveVanilla() {
        for (Map.Entry<String, Holder<Enchantment>> entry : validById.entrySet()) {
            // Checks against each enchantment's own getMaxLevel. For example, level 7 on an
            // enchantment whose maximum is 5 turns the warning on.
            if (levels.getOrDefault(entry.getKey(), 0) > entry.getValue().value().getMaxLevel()) {
                return true;
            }
        }
        return false;
    }

    private void save() {
        List<NpcItemEnchant> result = new ArrayList<>();
        for (String id : validById.keySet()) {
            int level = levels.getOrDefault(id, 0);
            // Level 0 means off, so only enabled enchantments are sent, in display-name order.
            if (level >= 1) {
                result.add(new NpcItemEnchant(id, level));
            }
        }
        // onSave runs before the parent is shown again.
        this.onSave.accept(result);
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    // --- Rendering ---

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        // List, item preview plate, and the detail panel titled with the selected enchantment.
        panel(graphics, listX(), TOP, LIST_WIDTH, CONTENT_HEIGHT);
        panel(graphics, centerX(), TOP, CENTER_WIDTH, CONTENT_HEIGHT);
        // The detail title falls back to an empty component when nothing is selected.
        Component detailTitle = validById.containsKey(selectedId)
                ? validById.get(selectedId).value().description() : Component.empty();
        titledPanel(graphics, detailX(), TOP, DETAIL_WIDTH, CONTENT_HEIGHT, detailTitle);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        screenTitle(graphics);

        if (anyAboveVanilla()) {
            // Shown above the panels whenever any enchantment, selected or not, is above its
            // maximum.
            graphics.centeredText(font, Component.translatable("gui.luna_npc.enchant.above_vanilla_any"),
                    width / 2, TOP - 14, WARNING_COLOR);
        }

        if (!stack.isEmpty()) {
            // Centre of the 76-pixel middle plate; TOP + 80 is halfway down its 160-pixel height.
            int cx = centerX() + CENTER_WIDTH / 2;
            int cy = TOP + 80;
            // Push and pop keep the translate and scale from affecting anything drawn after the
            // item.
            graphics.pose().pushMatrix();
            graphics.pose().translate(cx, cy);
            graphics.pose().scale(ITEM_SCALE);
            // Drawing at -8, -8 centres the 16-pixel item on the moved origin, so at scale 2.5 it
            // fills a 40-pixel square.
            graphics.item(stack, -8, -8);
            graphics.pose().popMatrix();
        }

        if (validById.isEmpty()) {
            graphics.centeredText(font, Component.translatable("gui.luna_npc.enchant.none"),
                    listX() + LIST_WIDTH / 2, TOP + CONTENT_HEIGHT / 2 - 4, 0xFFC8C8D0);
            // Returning here skips the level label and the per-selection warning, which both need
            // a selection.
            return;
        }

        if (validById.containsKey(selectedId)) {
            int controlX = detailX() + 8;
            graphics.text(font, Component.translatable("gui.luna_npc.enchant.level"),
                    controlX, TOP + 26, 0xFFC8C8D0);
            int level = currentLevel(selectedId);
            int vanillaMax = validById.get(selectedId).value().getMaxLevel();
            // A second warning appears under the slider, which spans TOP + 38 to TOP + 58, and
            // only for the selected enchantment.
            if (level > vanillaMax) {
                graphics.text(font, Component.translatable("gui.luna_npc.enchant.above_vanilla"),
                        controlX, TOP + 64, WARNING_COLOR);
            }
        }
    }

    @Override
    public void onClose() {
        // Cancel and escape both come here, so the working levels are dropped without calling
        // onSave.
        Minecraft.getInstance().setScreenAndShow(parent);
    }
}
