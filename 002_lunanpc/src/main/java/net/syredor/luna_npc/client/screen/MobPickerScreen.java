/*
 * Builds a picker over the entity type registry once per screen, skipping MISC-category types and
 * the player, and sorts the options by lowercased translated label. Each option keeps its id, its
 * label and a search string made of both. Every change to the search field is stored in query,
 * rescored against every option with FuzzySearch, and the list is refilled best match first.
 * Clicking a row passes its id to onSelected and returns to parent; Cancel returns without calling
 * it.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.syredor.luna_npc.client.util.FuzzySearch;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/**
 * Searchable picker over the registered entity types. Clicking a row hands
 * the chosen id to the callback and returns to the parent screen.
 */
public class MobPickerScreen extends LunaScreen {

    private static final int LIST_TOP = 54;

    /**
     * search joins the id and the translated label, so a query can match either one.
     */
    private record MobOption(String id, Component label, String search) {}

    private final Screen parent;
    private final Consumer<String> onSelected;
    private final List<MobOption> options = new ArrayList<>();

    private SimpleSelectionList mobList;
    private String query = "";

    public MobPickerScreen(Screen parent, Consumer<String> onSelected) {
        super(Component.translatable("gui.luna_npc.mob_picker.title"));
        this.parent = parent;
        this.onSelected = onSelected;

        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
            // Misc entities (projectiles, vehicles, …) and the player are skipped.
            if (type.getCategory() == MobCategory.MISC || "minecraft:player".equals(id)) continue;
            Component label = Component.translatable(type.getDescriptionId());
            options.add(new MobOption(id, label, id + " " + label.getString()));
        }
        // Gives the alphabetical base order; ArrayList.sort is stable, so options with equal
        // scores keep this order after rebuildList sorts by score.
        options.sort(Comparator.comparing(option -> option.label().getString().toLowerCase(Locale.ROOT)));
    }

    @Override
    protected void init() {
        int centerX = width / 2;
        EditBox searchField = addRenderableWidget(
                new EditBox(font, centerX - 110, 28, 220, 20, title));
        searchField.setMaxLength(100);
        // Restores the previous query when init runs again, for example after a resize, so the
        // filter survives.
        searchField.setValue(query);
        searchField.setHint(Component.translatable("gui.luna_npc.mob_picker.search"));
        searchField.setResponder(value -> {
            query = value;
            rebuildList();
        });

        // The list runs from y 54 to height - 40, which leaves room for the Cancel button at
        // height - 28.
        mobList = addRenderableWidget(new SimpleSelectionList(220, height - LIST_TOP - 40, LIST_TOP));
        mobList.setX(centerX - 110);

        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(centerX - 50, height - 28, 100, 20).build());

        rebuildList();
    }

    private void rebuildList() {
        record Scored(SimpleSelectionList.Entry entry, int score) {}
        List<Scored> scored = new ArrayList<>();
        for (MobOption option : options) {
            int rank = FuzzySearch.score(query, option.search());
            // A negative score means the option does not match and is left out of the list.
            if (rank < 0) continue;
            scored.add(new Scored(
                    new SimpleSelectionList.Entry(option.id(), option.label(), this::pick), rank));
        }
        // Sorts by descending score: options scoring 5 and 9 come out as 9, then 5.
        scored.sort((a, b) -> Integer.compare(b.score(), a.score()));
        List<SimpleSelectionList.Entry> entries = new ArrayList<>(scored.size());
        for (Scored s : scored) entries.add(s.entry());
        // Passing null leaves no row highlighted.
        mobList.fill(entries, null);
    }

    private void pick(String id) {
        onSelected.accept(id);
        onClose();
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened the picker, whether or not a mob was chosen.
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        if (mobList == null) return; // widgets not created yet
        // One panel behind both the search field and the list.
        int top = 54 - 31;
        int bottom = mobList.getY() + mobList.getHeight() + 5;
        panel(graphics, mobList.getX() - 5, top, mobList.getWidth() + 10, bottom - top);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        screenTitle(graphics);

        // The list is empty when no option matches the query; the message reuses the
        // npc_list.empty translation key.
        if (mobList.children().isEmpty()) {
            graphics.centeredText(font, Component.translatable("gui.luna_npc.npc_list.empty"),
                    width / 2, LIST_TOP + 40, 0xFFC8C8D0);
        }
    }
}
