/*
 * Lets the user pick one enchantment or status effect by typing a search, and returns the chosen
 * id through the onPicked callback. Each edit in the search box stores the query and rebuilds the
 * list. The rebuild takes the allowed enchantments and every registered mob effect, drops excluded
 * ids, then scores, ranks and loads the rest into the scrolling list. Clicking a row passes its id
 * to onPicked and then reopens the parent screen, while cancel reopens the parent without a
 * callback. The query is kept in a field, so a later init, which recreates the widgets, restores
 * the typed text.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.syredor.luna_npc.client.util.FuzzySearch;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Fuzzy search over every allowed enchantment and status effect that is not excluded. */
public class EffectPickerScreen extends LunaScreen {

    private static final int LIST_TOP = 54;
    private static final int LIST_WIDTH = 220;

    /** Stand-in icon for enchantments, which have no sprite of their own. */
    private static final ItemStack ENCHANT_ICON = new ItemStack(Items.ENCHANTED_BOOK);

    /**
     * Screen that onClose reopens, whether the user picks, cancels or presses escape.
     */
    private final Screen parent;
    /**
     * Effects are checked here by the string form of their registry key, and enchantments by their
     * raw allowedEnchants entry.
     */
    private final Set<String> excludedIds;
    private final List<String> allowedEnchants;
    private final Consumer<String> onPicked;

    private EffectEntryList entryList;
    private EditBox searchField;
    /**
     * Kept across re-init so the search box and the list come back with the same text.
     */
    private String query = "";

    public EffectPickerScreen(Screen parent, Set<String> excludedIds,
                              List<String> allowedEnchants, Consumer<String> onPicked) {
        super(Component.translatable("gui.luna_npc.effect_picker.title"));
        this.parent = parent;
        this.excludedIds = excludedIds;
        this.allowedEnchants = allowedEnchants;
        this.onPicked = onPicked;
    }

    @Override
    protected void init() {
        int centerX = width / 2;
        searchField = addRenderableWidget(new EditBox(font, centerX - LIST_WIDTH / 2, 28, LIST_WIDTH, 20, title));
        searchField.setMaxLength(100);
        // Set before the responder is attached, so restoring the old query does not reach a
        // responder; the rebuildList at the end of init fills the list instead.
        searchField.setValue(query);
        searchField.setResponder(value -> {
            query = value;
            rebuildList();
        });

        // Runs from LIST_TOP to 40 pixels above the bottom, which leaves room for the cancel
        // button at height - 28. For example, height 240 gives a 146-pixel list, about eight
        // 18-pixel rows.
        entryList = addRenderableWidget(new EffectEntryList(height - LIST_TOP - 40));
        entryList.setX(centerX - LIST_WIDTH / 2);

        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(centerX - 50, height - 28, 100, 20).build());

        // The responder only fires on later edits, so this first fill is needed and runs once
        // entryList exists.
        rebuildList();
    }

    private void rebuildList() {
        // Enchantments and effects are ranked together by fuzzy score, best first.
        List<EffectScore> scored = new ArrayList<>();
        for (String id : allowedEnchants) {
            if (excludedIds.contains(id)) continue;
            // Enchantment names come from translation keys built from the id, not from the
            // enchantment registry.
            Component name = Component.translatable("gui.luna_npc.effect." + id);
            // Only non-negative scores are kept; higher scores rank first.
            int score = FuzzySearch.score(query, name.getString(), id);
            if (score >= 0) scored.add(new EffectScore(new EffectEntry(id, name, null), score));
        }
        for (MobEffect mobEffect : BuiltInRegistries.MOB_EFFECT) {
            // The registry key as text is the id used for exclusion and the one onPicked receives.
            String id = String.valueOf(BuiltInRegistries.MOB_EFFECT.getKey(mobEffect));
            if (excludedIds.contains(id)) continue;
            Component name = mobEffect.getDisplayName().copy();
            int score = FuzzySearch.score(query, name.getString(), id);
            if (score >= 0) {
                scored.add(new EffectScore(
                        new EffectEntry(id, name, BuiltInRegistries.MOB_EFFECT.wrapAsHolder(mobEffect)), score));
            }
        }
        // Sorts by descending score. List.sort is stable, so equal scores keep their insertion
        // order: enchantments in allowedEnchants order, then effects in registry order.
        scored.sort((a, b) -> Integer.compare(b.score(), a.score()));
        List<EffectEntry> entries = new ArrayList<>(scored.size());
        for (EffectScore s : scored) entries.add(s.entry());
        entryList.fill(entries);
    }

    /**
     * The callback runs before the screen switch, so the parent already holds the new id when it
     * is shown again.
     */
    private void pick(String effectId) {
        onPicked.accept(effectId);
        onClose();
    }

    @Override
    public void onClose() {
        // Returns to the parent instead of closing outright, so escape, cancel and a pick all land
        // back there.
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        // entryList is only created in init, so until then there is nothing to frame.
        if (entryList == null) return;
        // The frame reaches 5 pixels above the search box, 5 below the list, and 5 past the list
        // on each side.
        int top = searchField.getY() - 5;
        int bottom = entryList.getY() + entryList.getHeight() + 5;
        panel(graphics, entryList.getX() - 5, top, entryList.getWidth() + 10, bottom - top);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        screenTitle(graphics);
        // When nothing matches, a centred message stands in the empty list area.
        if (entryList.children().isEmpty()) {
            graphics.centeredText(font, Component.translatable("gui.luna_npc.npc_list.empty"),
                    width / 2, LIST_TOP + 40, 0xFFC8C8D0);
        }
    }

    private class EffectEntryList extends ObjectSelectionList<EffectEntry> {

        EffectEntryList(int height) {
            super(Minecraft.getInstance(), LIST_WIDTH, height, LIST_TOP, 18);
        }

        void fill(List<EffectEntry> entries) {
            clearEntries();
            entries.forEach(this::addEntry);
            // Scrolls back to the top so the best match of a new query is visible first.
            setScrollAmount(0);
        }

        @Override
        public int getRowWidth() {
            // Rows are 10 pixels narrower than the 220-pixel list, so 210 wide.
            return getWidth() - 10;
        }
    }

    class EffectEntry extends ObjectSelectionList.Entry<EffectEntry> {

        private final String effectId;
        private final Component name;
        /** null for enchantments, which have no sprite and render a generic stand-in icon. */
        private final Holder<MobEffect> effect;

        EffectEntry(String effectId, Component name, Holder<MobEffect> effect) {
            this.effectId = effectId;
            this.name = name;
            this.effect = effect;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                   boolean hovered, float partialTick) {
            // Effect rows draw their 16-pixel sprite centred on the row's middle, with text 22
            // pixels in. Enchantment rows use the book item and a gold text colour so the two
            // kinds can be told apart.
            if (effect != null) {
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                        Hud.getMobEffectSprite(effect), getContentX() + 1, getContentYMiddle() - 8, 16, 16);
                graphics.text(Minecraft.getInstance().font, name,
                        getContentX() + 22, getContentYMiddle() - 4, 0xFFFFFFFF);
            } else {
                graphics.item(ENCHANT_ICON, getContentX() + 1, getContentYMiddle() - 8);
                graphics.text(Minecraft.getInstance().font, name,
                        getContentX() + 22, getContentYMiddle() - 4, 0xFFE0C060);
            }
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // Any mouse button picks the row; returning true marks the click as handled.
            pick(effectId);
            return true;
        }

        @Override
        public Component getNarration() {
            return name;
        }
    }
}
