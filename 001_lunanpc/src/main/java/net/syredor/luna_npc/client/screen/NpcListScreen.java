/*
 * Lists NPC summaries from a payload and lets the player act on one. In spawn mode it sends a
 * spawn request for the clicked block position and closes. In edit mode it opens the edit screen
 * for an NPC the player may edit. The screen keeps its own copy of the summaries, the selected
 * category and the selected id, and each rebuild filters that copy, restores the selection if that
 * id is still shown, and refreshes which buttons are active. A favorite toggle is sent to the
 * server and applied to the local copy straight away.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.syredor.luna_npc.network.NpcListPayload;
import net.syredor.luna_npc.network.NpcSummary;
import net.syredor.luna_npc.network.SpawnNpcPayload;
import net.syredor.luna_npc.network.ToggleFavoritePayload;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

// NPC selection screen. Picks and spawns an NPC for the spawn flow, or picks and
// opens the edit screen for the edit flow. The spawn flow has a category column and
// a favorites toggle; in the edit flow NPCs the player cannot edit are greyed out
// and a hint explains why when one is selected.
public class NpcListScreen extends LunaScreen {
    /**
     * Both lists start here, below the title drawn at y 10.
     */
    private static final int LIST_TOP = 28;
    private static final int CATEGORY_LIST_WIDTH = 110;
    private static final int NPC_LIST_WIDTH = 180;

    // Special category tabs in the category column.
    private static final String CATEGORY_FAVORITES = "$favorites";
    private static final String CATEGORY_ALL = "$all";

    private static final Identifier LOCK_SPRITE =
            Identifier.withDefaultNamespace("container/cartography_table/locked");
    private static final int LOCKED_COLOR = 0xFF808080;

    /**
     * Draws the 7x10 sprite at yMiddle - 5, so its 10 px height is centred on the row.
     */
    private static final SimpleSelectionList.IconRenderer LOCK_ICON =
            (graphics, x, yMiddle) -> graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LOCK_SPRITE, x + 1, yMiddle - 5, 7, 10);
    /**
     * Given to unlocked rows only when some NPC is locked, so those rows still get an icon
     * renderer; when none is locked, null is passed instead.
     */
    private static final SimpleSelectionList.IconRenderer NO_ICON = (graphics, x, yMiddle) -> {
    };

    private final boolean forSpawn;
    private final BlockPos clickedPos;
    private final List<NpcSummary> npcs;

    private SimpleSelectionList categoryList;
    private SimpleSelectionList npcList;
    private Button favoriteButton;
    private Button actionButton;

    /**
     * If this id is no longer a category, rebuildCategoryList falls back to the all tab.
     */
    private String selectedCategory = CATEGORY_ALL;
    /**
     * -1 means nothing is selected. rebuildNpcList resets it to -1 when the id is not among the
     * rows it shows.
     */
    private long selectedLunaId = -1L;

    public NpcListScreen(NpcListPayload payload) {
        super(Component.translatable(payload.forSpawn() ? "gui.luna_npc.spawn_npc.title" : "gui.luna_npc.edit_npc.title"));
        this.forSpawn = payload.forSpawn();
        this.clickedPos = payload.clickedPos();
        // Mutable copy, because toggleFavorite rewrites entries with replaceAll.
        this.npcs = new ArrayList<>(payload.npcs());
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;
        // Edit mode leaves 14 px more below the list for the locked hint. For example, with height
        // 240 the spawn list is 240 - 28 - 64 = 148 px tall.
        int listHeight = this.height - LIST_TOP - (this.forSpawn ? 64 : 78);

        // In spawn mode the 110 px category column spans centerX-180 to centerX-70, and the NPC
        // list starts 6 px to its right. In edit mode the 180 px list is centred.
        int npcListX = this.forSpawn ? centerX - 64 : centerX - 90;
        if (this.forSpawn) {
            this.categoryList = this.addRenderableWidget(new SimpleSelectionList(CATEGORY_LIST_WIDTH, listHeight, LIST_TOP));
            this.categoryList.setX(centerX - 180);
        }
        this.npcList = this.addRenderableWidget(new SimpleSelectionList(NPC_LIST_WIDTH, listHeight, LIST_TOP));
        this.npcList.setX(npcListX);

        int buttonsY = this.height - 54;
        if (this.forSpawn) {
            // The two 88 px buttons plus a 4 px gap make 180 px, the width of the NPC list.
            this.favoriteButton = this.addRenderableWidget(Button.builder(
                            Component.translatable("gui.luna_npc.npc_list.favorite"), button -> this.toggleFavorite())
                    .bounds(npcListX, buttonsY, 88, 20)
                    .build());
            this.actionButton = this.addRenderableWidget(Button.builder(
                            Component.translatable("gui.luna_npc.npc_list.spawn"), button -> this.spawnSelected())
                    .bounds(npcListX + 92, buttonsY, 88, 20)
                    .build());
        } else {
            this.actionButton = this.addRenderableWidget(Button.builder(
                            Component.translatable("gui.luna_npc.npc_list.edit"), button -> this.editSelected())
                    .bounds(npcListX, buttonsY, NPC_LIST_WIDTH, 20)
                    .build());
        }

        this.addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> this.onClose())
                .bounds(centerX - 50, this.height - 28, 100, 20)
                .build());

        // Rebuilds run only after the buttons exist, because rebuildNpcList ends in
        // updateButtonState, which reads actionButton.
        if (this.forSpawn) {
            this.rebuildCategoryList();
        }
        this.rebuildNpcList();
    }

    private List<String> distinctCategories() {
        // The TreeSet sorts names and drops duplicates. NPCs with an empty category get no tab of
        // their own and appear only under all or favorites.
        TreeSet<String> categories = new TreeSet<>();
        for (NpcSummary npc : this.npcs) {
            if (!npc.category().isEmpty()) {
                categories.add(npc.category());
            }
        }
        return List.copyOf(categories);
    }

    private void rebuildCategoryList() {
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        entries.add(new SimpleSelectionList.Entry(CATEGORY_FAVORITES,
                Component.literal("\u2605 ").withStyle(ChatFormatting.GOLD)
                        .append(Component.translatable("gui.luna_npc.npc_list.favorites").withStyle(ChatFormatting.GOLD)),
                this::selectCategory));
        entries.add(new SimpleSelectionList.Entry(CATEGORY_ALL,
                Component.translatable("gui.luna_npc.npc_list.all"),
                this::selectCategory));
        for (String category : this.distinctCategories()) {
            entries.add(new SimpleSelectionList.Entry(category, Component.literal(category), this::selectCategory));
        }
        // Index 1 is the all entry, since favorites is added first.
        SimpleSelectionList.Entry selected = entries.stream()
                .filter(entry -> entry.id.equals(this.selectedCategory))
                .findFirst()
                .orElse(entries.get(1));
        this.categoryList.fill(entries, selected);
    }

    private void rebuildNpcList() {
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        SimpleSelectionList.Entry selected = null;
        // Checked over every NPC, not just the filtered ones, so whether rows get an icon renderer
        // does not change when the category changes.
        boolean anyLocked = this.npcs.stream().anyMatch(NpcListScreen::isLocked);
        for (NpcSummary npc : this.npcs) {
            if (!this.isInSelectedCategory(npc)) {
                continue;
            }
            Component label = Component.literal(npc.name())
                    .append(Component.literal(" (" + npc.lunaId() + ")").withStyle(ChatFormatting.GRAY))
                    .append(npc.favorite() ? Component.literal(" \u2605").withStyle(ChatFormatting.GOLD) : Component.empty());
            boolean locked = isLocked(npc);
            // The entry id is the lunaId as text, which selectNpc parses back. Colour -1 is passed
            // for normal rows; the grey colour is used only for locked rows in edit mode.
            SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(String.valueOf(npc.lunaId()),
                    label, this::selectNpc, anyLocked ? (locked ? LOCK_ICON : NO_ICON) : null,
                    locked && !this.forSpawn ? LOCKED_COLOR : -1);
            entries.add(entry);
            if (npc.lunaId() == this.selectedLunaId) {
                selected = entry;
            }
        }
        // Clears the selection when the chosen NPC is filtered out, so updateButtonState disables
        // the buttons.
        if (selected == null) {
            this.selectedLunaId = -1L;
        }
        this.npcList.fill(entries, selected);
        this.updateButtonState();
    }

    private static boolean isLocked(NpcSummary npc) {
        return !npc.editAccess().guiCanEdit();
    }

    private boolean isInSelectedCategory(NpcSummary npc) {
        // Edit mode has no category column, so every NPC is shown.
        if (!this.forSpawn || CATEGORY_ALL.equals(this.selectedCategory)) {
            return true;
        }
        if (CATEGORY_FAVORITES.equals(this.selectedCategory)) {
            return npc.favorite();
        }
        return this.selectedCategory.equals(npc.category());
    }

    private void selectCategory(String categoryId) {
        // Clicking the current tab again does nothing, so the NPC selection stays.
        if (!categoryId.equals(this.selectedCategory)) {
            this.selectedCategory = categoryId;
            this.rebuildNpcList();
        }
    }

    private void selectNpc(String lunaIdText) {
        // Sets the selection without rebuilding the list; only the button states change.
        this.selectedLunaId = Long.parseLong(lunaIdText);
        this.updateButtonState();
    }

    private void updateButtonState() {
        NpcSummary npc = this.selectedNpc();
        boolean hasSelection = npc != null;
        // Locked NPCs can still be spawned, but editing needs guiCanEdit.
        this.actionButton.active = hasSelection && (this.forSpawn || !isLocked(npc));
        if (this.favoriteButton != null) {
            this.favoriteButton.active = hasSelection;
        }
    }

    private NpcSummary selectedNpc() {
        return this.npcs.stream()
                .filter(npc -> npc.lunaId() == this.selectedLunaId)
                .findFirst()
                .orElse(null);
    }

    private void toggleFavorite() {
        NpcSummary npc = this.selectedNpc();
        if (npc == null) {
            return;
        }
        boolean newFavorite = !npc.favorite();
        ClientPlayNetworking.send(new ToggleFavoritePayload(npc.lunaId(), newFavorite));
        // The local copy is updated before the rebuild so the star shows at once. The lunaId is
        // unchanged, so the selection survives the rebuild.
        this.npcs.replaceAll(entry -> entry.lunaId() == npc.lunaId() ? entry.withFavorite(newFavorite) : entry);
        this.rebuildNpcList();
    }

    private void spawnSelected() {
        NpcSummary npc = this.selectedNpc();
        if (npc == null) {
            return;
        }
        ClientPlayNetworking.send(new SpawnNpcPayload(npc.lunaId(), this.clickedPos));
        this.onClose();
    }

    private void editSelected() {
        NpcSummary npc = this.selectedNpc();
        // Repeats the button's own enable rule, in case this is reached while the button is still
        // active.
        if (npc == null || isLocked(npc)) {
            return;
        }
        Minecraft.getInstance().setScreenAndShow(new CreateNpcScreen(npc));
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        // Panels can be requested before init has created the lists.
        if (this.npcList == null) {
            return;
        }
        if (this.categoryList != null) {
            this.listPanel(graphics, this.categoryList);
        }
        this.listPanel(graphics, this.npcList);
    }

    private void listPanel(GuiGraphicsExtractor graphics, SimpleSelectionList list) {
        // Draws the panel with a 5 px margin on each side of the list.
        this.panel(graphics, list.getX() - 5, list.getY() - 5, list.getWidth() + 10, list.getHeight() + 10);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int centerX = this.width / 2;
        graphics.centeredText(this.font, this.title, centerX, 10, 0xFFFFFFFF);
        if (this.npcs.isEmpty()) {
            graphics.centeredText(this.font, Component.translatable("gui.luna_npc.npc_list.empty"), centerX, 36 + 32, 0xFFA0A0A0);
        }
        NpcSummary npc = this.selectedNpc();
        // In edit mode the panel ends at height-73 and the buttons start at height-54, so the hint
        // at height-67 sits in that gap.
        if (!this.forSpawn && npc != null && isLocked(npc)) {
            graphics.centeredText(this.font, Component.translatable("gui.luna_npc.npc_list.locked"),
                    centerX, this.height - 67, 0xFFA0A0A0);
        }
    }
}
