/*
 * Shows a paged 9 by 6 grid of item icons taken from the item registry and returns the chosen
 * item's registry id to onPicked. An optional armour-slot filter and an optional block-only filter
 * narrow the items. The constructor builds the candidate stacks once, along with a search string
 * for each. Each query change goes back to the first page and re-ranks the stacks, and the pager
 * buttons step between pages. updateGrid is the one place that turns the filtered list and the
 * page number into slot contents, button states and tooltips. The clear button reports an empty
 * string, and a pick, clear or cancel reopens the parent.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.syredor.luna_npc.client.util.FuzzySearch;
import net.syredor.luna_npc.client.widget.ItemSlotButton;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;

public class ItemPickerScreen extends LunaScreen {

    private static final int GRID_COLUMNS = 9;
    private static final int GRID_ROWS = 6;

    private int contentTop() {
        // The grid is 6 rows of 18 pixels plus 16 of padding, which makes 124. Adding the search
        // box, gaps, pager and button rows gives 214. With height 300 the content starts at 43,
        // and short screens pin it to 24.
        int gridHeight = GRID_ROWS * 18 + 16;
        int total = 20 + 10 + gridHeight + 8 + 20 + 12 + 20;
        return Math.max(24, (height - total) / 2);
    }

    private int gridTop() {
        // Below the 20-pixel search box, a 10-pixel gap and 8 more pixels of padding.
        return contentTop() + 20 + 10 + 8;
    }

    private final Screen parent;
    /**
     * Null means no armour filter is applied.
     */
    private final EquipmentSlot armorSlotFilter;
    private final Consumer<String> onPicked;

    private final List<ItemStack> allStacks = new ArrayList<>();
    /**
     * Keyed by the same stack objects held in allStacks, which updateGrid uses for lookups.
     */
    private final Map<ItemStack, String> searchText = new HashMap<>();
    /**
     * One button per grid cell, 54 in all; this count is also the page size.
     */
    private final ItemSlotButton[] slotButtons = new ItemSlotButton[GRID_COLUMNS * GRID_ROWS];

    private List<ItemStack> filteredStacks = List.of();
    private EditBox searchField;
    private Button previousPageButton;
    private Button nextPageButton;

    private String query = "";
    private int page;
    private int pageCount = 1;

    public ItemPickerScreen(Screen parent, EquipmentSlot armorSlotFilter, Consumer<String> onPicked) {
        this(parent, armorSlotFilter, false, onPicked);
    }

    /** {@code blocksOnly} limits the grid to block items. */
    public ItemPickerScreen(Screen parent, EquipmentSlot armorSlotFilter, boolean blocksOnly,
                            Consumer<String> onPicked) {
        super(Component.translatable("gui.luna_npc.item_picker.title"));
        this.parent = parent;
        this.armorSlotFilter = armorSlotFilter;
        this.onPicked = onPicked;

        for (Item item : BuiltInRegistries.ITEM) {
            ItemStack stack = item.getDefaultInstance();
            // Skips items whose default stack is empty or that fail the armour filter.
            if (stack.isEmpty() || !matchesArmorFilter(stack)) continue;
            if (blocksOnly && !(item instanceof BlockItem)) continue;
            allStacks.add(stack);
            // The search string joins the registry id, the display name and each tag location with
            // spaces, so a query can match any of them.
            StringBuilder haystack = new StringBuilder()
                    .append(BuiltInRegistries.ITEM.getKey(item)).append(' ')
                    .append(stack.getHoverName().getString());
            item.builtInRegistryHolder().tags().forEach(tag ->
                    haystack.append(' ').append(tag.location()));
            searchText.put(stack, haystack.toString());
        }
    }

    private boolean matchesArmorFilter(ItemStack stack) {
        if (armorSlotFilter == null) return true;
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        // When a slot is set, items without an equippable component never pass.
        return equippable != null && equippable.slot() == armorSlotFilter;
    }

    @Override
    protected void init() {
        int centerX = width / 2;
        int gridLeft = centerX - GRID_COLUMNS * 18 / 2;

        searchField = addRenderableWidget(new EditBox(font, centerX - GRID_COLUMNS * 18 / 2, contentTop(),
                GRID_COLUMNS * 18, 20, title));
        searchField.setMaxLength(64);
        searchField.setValue(query);
        searchField.setHint(Component.translatable("gui.luna_npc.item_picker.search"));
        searchField.setResponder(value -> {
            query = value;
            page = 0;
            updateGrid();
        });

        for (int index = 0; index < slotButtons.length; index++) {
            // Copied into a local made fresh on each loop, so each button's lambda keeps its own
            // index.
            int slotIndex = index;
            // For example, index 10 falls in column 1, row 1: 18 pixels right of and below the
            // grid origin.
            int x = gridLeft + index % GRID_COLUMNS * 18;
            int y = gridTop() + index / GRID_COLUMNS * 18;
            slotButtons[index] = addRenderableWidget(new ItemSlotButton(x, y, title, b -> pickSlot(slotIndex)));
        }

        // The pager row sits 16 pixels below the last grid row.
        int pagerY = gridTop() + GRID_ROWS * 18 + 16;
        previousPageButton = addRenderableWidget(Button.builder(Component.literal("<"), b -> {
            page--;
            updateGrid();
        }).bounds(gridLeft, pagerY, 20, 20).build());
        nextPageButton = addRenderableWidget(Button.builder(Component.literal(">"), b -> {
            page++;
            updateGrid();
        }).bounds(gridLeft + GRID_COLUMNS * 18 - 20, pagerY, 20, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.item_picker.clear"), b -> {
            // An empty id tells the caller to clear its item.
            onPicked.accept("");
            onClose();
        }).bounds(centerX - 102, pagerY + 32, 100, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(centerX + 2, pagerY + 32, 100, 20).build());

        updateGrid();
    }

    private void updateGrid() {
        // A blank query shows every candidate in registry order, with no scoring.
        if (query.isBlank()) {
            filteredStacks = allStacks;
        } else {
            // Stacks scoring below 0 drop out. The rest sort by descending score, and the stable
            // stream sort keeps ties in registry order.
            filteredStacks = allStacks.stream()
                    .map(stack -> new ItemScore(stack, FuzzySearch.score(query, searchText.get(stack))))
                    .filter(scored -> scored.score() >= 0)
                    .sorted((a, b) -> Integer.compare(b.score(), a.score()))
                    .map(ItemScore::stack)
                    .toList();
        }

        int perPage = slotButtons.length;
        // Ceiling division with at least one page: 130 matches gives (130 + 53) / 54 = 3 pages,
        // and no matches gives 1.
        pageCount = Math.max(1, (filteredStacks.size() + perPage - 1) / perPage);
        // Pulls page back into range after a smaller result or a pager click at either end.
        page = Math.clamp(page, 0, pageCount - 1);

        int start = page * perPage;
        for (int index = 0; index < perPage; index++) {
            int stackIndex = start + index;
            boolean hasStack = stackIndex < filteredStacks.size();
            // Cells past the end of the results are hidden, emptied and stripped of their tooltip.
            slotButtons[index].visible = hasStack;
            ItemStack stack = hasStack ? filteredStacks.get(stackIndex) : ItemStack.EMPTY;
            slotButtons[index].setStack(stack);
            slotButtons[index].setTooltip(hasStack ? Tooltip.create(stack.getHoverName()) : null);
        }

        // Each pager button is disabled at its end of the range. Both show a page-of-count tooltip
        // that counts from 1.
        previousPageButton.active = page > 0;
        nextPageButton.active = page < pageCount - 1;
        Tooltip pageTooltip = Tooltip.create(
                Component.translatable("gui.luna_npc.npc_list.page", page + 1, pageCount));
        previousPageButton.setTooltip(pageTooltip);
        nextPageButton.setTooltip(pageTooltip);
    }

    private void pickSlot(int slotIndex) {
        // Maps the cell back into the results using the current page; the bounds check ignores a
        // cell with no item.
        int stackIndex = page * slotButtons.length + slotIndex;
        if (stackIndex < filteredStacks.size()) {
            onPicked.accept(BuiltInRegistries.ITEM.getKey(filteredStacks.get(stackIndex).getItem()).toString());
            onClose();
        }
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        // Frames the search box and the grid with an 8-pixel margin.
        int gridLeft = width / 2 - GRID_COLUMNS * 18 / 2;
        int top = contentTop() - 8;
        int bottom = gridTop() + GRID_ROWS * 18 + 8;
        panel(graphics, gridLeft - 8, top, GRID_COLUMNS * 18 + 16, bottom - top);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        screenTitle(graphics);
    }
}
