/*
 * Built from a server NpcListPayload, in one of two modes chosen by forSpawn. Spawn mode adds a
 * category column and favorite and spawn buttons. Manage mode shows the NPC list alone with an
 * edit button. The selection is held in selectedCategory and selectedLunaId. Each NPC-list rebuild
 * resolves the selection again against npcs and refreshes which buttons are active. Spawning and
 * favorite toggles send payloads over ClientPlayNetworking. A toggle also patches the local npcs
 * copy, so the list updates without waiting for the server. Edit switches to CreateNpcScreen.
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
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Manages the server's NPC library: categories (the reserved special categories first,
 * then the distinct NPC categories alphabetically), the filtered NPC list under the
 * selected category, favorite toggles, and spawn (in spawn mode) / edit (in manage mode).
 */
public class NpcListScreen extends LunaScreen {

    private static final int LIST_TOP = 28;
    private static final int CATEGORY_LIST_WIDTH = 110;
    private static final int NPC_LIST_WIDTH = 180;
    /** Reserved category ids shown at the top of the category list. */
    private static final String CATEGORY_FAVORITES = "$favorites";
    private static final String CATEGORY_ALL = "$all";

    /**
     * Decides the title, whether a category column and favorite button exist, and whether the
     * action button spawns or edits.
     */
    private final boolean forSpawn;
    /**
     * Used only as the target position in SpawnNpcPayload.
     */
    private final BlockPos clickedPos;
    /** Mutable working copy, kept in sync with local favorite toggles. */
    private final List<NpcSummary> npcs;

    private SimpleSelectionList categoryList;
    private SimpleSelectionList npcList;
    private Button favoriteButton;
    private Button actionButton;

    /**
     * Starting with the "all" category shows the whole library until the user narrows it.
     */
    private String selectedCategory = CATEGORY_ALL;
    /**
     * -1L marks that no NPC is selected; rebuildNpcList resets to it when the selected NPC is
     * filtered out.
     */
    private long selectedLunaId = -1L;

    public NpcListScreen(NpcListPayload payload) {
        super(Component.translatable(payload.forSpawn()
            ? "gui.luna_npc.spawn_npc.title" : "gui.luna_npc.edit_npc.title"));
        this.forSpawn = payload.forSpawn();
        this.clickedPos = payload.clickedPos();
        // A new ArrayList so replaceAll can swap entries when favorites toggle, without changing
        // the payload's list.
        this.npcs = new ArrayList<>(payload.npcs());
    }

    @Override
    protected void init() {
        int centerX = width / 2;
        // Leaves 64 px under the lists for the action row at height - 54 and Cancel at height -
        // 28.
        int listHeight = height - LIST_TOP - 64;
        // In spawn mode the NPC list moves right to make room for the category column. For
        // example, with a 400 px width (centre 200), the categories span x 20–130 and the NPCs
        // span 136–316. In manage mode the NPC list is centred at 110–290.
        int npcListX = forSpawn ? centerX - 64 : centerX - NPC_LIST_WIDTH / 2;

        if (forSpawn) {
            categoryList = addRenderableWidget(new SimpleSelectionList(CATEGORY_LIST_WIDTH, listHeight, LIST_TOP));
            categoryList.setX(centerX - CATEGORY_LIST_WIDTH - 70);
        }
        npcList = addRenderableWidget(new SimpleSelectionList(NPC_LIST_WIDTH, listHeight, LIST_TOP));
        npcList.setX(npcListX);

        int buttonsY = height - 54;
        // In manage mode favoriteButton stays null; updateButtonState checks for that.
        if (forSpawn) {
            favoriteButton = addRenderableWidget(Button.builder(
                    Component.translatable("gui.luna_npc.npc_list.favorite"),
                    button -> toggleFavorite())
                .bounds(npcListX, buttonsY, 88, 20)
                .build());
            // Two 88 px buttons with a 4 px gap fill exactly NPC_LIST_WIDTH (88 + 4 + 88 = 180).
            actionButton = addRenderableWidget(Button.builder(
                    Component.translatable("gui.luna_npc.npc_list.spawn"),
                    button -> spawnSelected())
                .bounds(npcListX + 92, buttonsY, 88, 20)
                .build());
        } else {
            actionButton = addRenderableWidget(Button.builder(
                    Component.translatable("gui.luna_npc.npc_list.edit"),
                    button -> editSelected())
                .bounds(npcListX, buttonsY, NPC_LIST_WIDTH, 20)
                .build());
        }
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
            .bounds(centerX - 50, height - 28, 100, 20)
            .build());

        // categoryList only exists in spawn mode, so the category list is filled only there.
        if (forSpawn) {
            rebuildCategoryList();
        }
        // This must come after the buttons are created, because rebuildNpcList ends by calling
        // updateButtonState, which reads actionButton.
        rebuildNpcList();
    }

    /** Distinct non-empty NPC categories of the library, alphabetically. */
    private List<String> distinctCategories() {
        // The TreeSet removes duplicates and sorts in case-sensitive natural String order. NPCs
        // with an empty category appear only under "all" or "favorites".
        TreeSet<String> categories = new TreeSet<>();
        for (NpcSummary npc : npcs) {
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
            Component.translatable("gui.luna_npc.npc_list.all"), this::selectCategory));
        for (String category : distinctCategories()) {
            entries.add(new SimpleSelectionList.Entry(category, Component.literal(category), this::selectCategory));
        }
        // Keeps the earlier category highlighted when init runs again, for example on resize. If
        // that category is gone, the highlight falls back to index 1, the "all" entry.
        SimpleSelectionList.Entry selected = entries.stream()
            .filter(entry -> entry.id.equals(selectedCategory))
            .findFirst()
            .orElse(entries.get(1));
        categoryList.fill(entries, selected);
    }

    /** Rebuild the NPC entries for the selected category. */
    private void rebuildNpcList() {
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        SimpleSelectionList.Entry selected = null;
        for (NpcSummary npc : npcs) {
            if (!isInSelectedCategory(npc)) {
                continue;
            }
            // Example label: name "Bob", lunaId 12, favorited gives "Bob (12) ★", with the id in
            // gray and the star in gold.
            Component label = Component.literal(npc.name())
                .append(Component.literal(" (" + npc.lunaId() + ")").withStyle(ChatFormatting.GRAY))
                .append(npc.favorite()
                    ? Component.literal(" \u2605").withStyle(ChatFormatting.GOLD) : Component.empty());
            SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(
                String.valueOf(npc.lunaId()), label, this::selectNpc);
            entries.add(entry);
            if (npc.lunaId() == selectedLunaId) {
                selected = entry;
            }
        }
        // Clears the selection when the selected NPC is not in the filtered list, for example
        // after switching category. This deactivates the buttons.
        if (selected == null) {
            selectedLunaId = -1L;
        }
        npcList.fill(entries, selected);
        updateButtonState();
    }

    private boolean isInSelectedCategory(NpcSummary npc) {
        // Manage mode has no category column, so every NPC passes the filter.
        if (!forSpawn || CATEGORY_ALL.equals(selectedCategory)) {
            return true;
        }
        if (CATEGORY_FAVORITES.equals(selectedCategory)) {
            return npc.favorite();
        }
        return selectedCategory.equals(npc.category());
    }

    private void selectCategory(String categoryId) {
        // Clicking the category that is already selected does nothing, so the NPC selection is
        // kept.
        if (!categoryId.equals(selectedCategory)) {
            selectedCategory = categoryId;
            rebuildNpcList();
        }
    }

    private void selectNpc(String lunaIdText) {
        // This always parses, because every NPC entry id comes from String.valueOf(lunaId).
        selectedLunaId = Long.parseLong(lunaIdText);
        updateButtonState();
    }

    private void updateButtonState() {
        // Looks up the selection in the full npcs list, not in the visible entries.
        boolean hasSelection = selectedNpc() != null;
        actionButton.active = hasSelection;
        if (favoriteButton != null) {
            favoriteButton.active = hasSelection;
        }
    }

    private NpcSummary selectedNpc() {
        return npcs.stream()
            .filter(npc -> npc.lunaId() == selectedLunaId)
            .findFirst()
            .orElse(null);
    }

    private void toggleFavorite() {
        NpcSummary npc = selectedNpc();
        if (npc == null) {
            return;
        }
        boolean newFavorite = !npc.favorite();
        // The payload carries the new favorite state rather than a "flip" command.
        ClientPlayNetworking.send(new ToggleFavoritePayload(npc.lunaId(), newFavorite));
        // Keep the local copy in sync so the list reflects the toggle immediately.
        npcs.replaceAll(entry -> entry.lunaId() == npc.lunaId() ? entry.withFavorite(newFavorite) : entry);
        // Rebuilding updates the star suffix. Under the favorites category, an NPC that was just
        // unfavorited disappears and its selection is cleared.
        rebuildNpcList();
    }

    private void spawnSelected() {
        NpcSummary npc = selectedNpc();
        if (npc != null) {
            // Spawns at the position that opened this screen, then returns to the parent.
            ClientPlayNetworking.send(new SpawnNpcPayload(npc.lunaId(), clickedPos));
            onClose();
        }
    }

    private void editSelected() {
        NpcSummary npc = selectedNpc();
        if (npc != null) {
            // Replaces this screen with the editor; onClose is not called here.
            Minecraft.getInstance().setScreenAndShow(new CreateNpcScreen(npc));
        }
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        if (npcList == null) {
            return; // init() not yet run
        }
        if (categoryList != null) {
            listPanel(graphics, categoryList);
        }
        listPanel(graphics, npcList);
    }

    private void listPanel(GuiGraphicsExtractor graphics, SimpleSelectionList list) {
        // Frames the list with a 5 px margin on every side.
        panel(graphics, list.getX() - 5, list.getY() - 5, list.getWidth() + 10, list.getHeight() + 10);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int centerX = width / 2;
        graphics.centeredText(font, title, centerX, 10, 0xFFFFFFFF);
        // Shown only when the library itself is empty, not when a category filter matches nothing.
        if (npcs.isEmpty()) {
            graphics.centeredText(font, Component.translatable("gui.luna_npc.npc_list.empty"),
                centerX, LIST_TOP + 40, 0xFFA0A0A0);
        }
    }
}
