/*
 * Shows a search box above a checklist of options and keeps a working set of picked ids. Each
 * keystroke stores the query and rebuilds the list from the options that FuzzySearch matches.
 * Clicking a row adds or removes its id in that set, and each row reads its checked state from the
 * same set. Done passes a copy of the set to the callback and returns to the parent screen, while
 * Cancel returns without calling it.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.syredor.luna_npc.client.util.FuzzySearch;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * A searchable checklist picker. Rows toggle in place; the toggle never closes
 * the screen. Done hands the final set to the caller, Cancel discards the edit.
 */
public class MultiSelectPickerScreen extends LunaScreen {

    private static final int LIST_TOP = 54;

    /** One selectable row: an id, its label, and a plain-text search token. */
    public record Option(String id, Component label, String search) {}

    private final Screen parent;
    private final Component searchHint;
    private final List<Option> options;
    private final Set<String> selected;
    private final Consumer<Set<String>> onDone;

    private SimpleSelectionList list;
    /**
     * Kept on the screen rather than in the box, so a re-run of init restores the typed search.
     */
    private String query = "";

    public MultiSelectPickerScreen(Screen parent, Component title, Component searchHint,
                                   List<Option> options, Set<String> preselected, Consumer<Set<String>> onDone) {
        super(title);
        this.parent = parent;
        this.searchHint = searchHint;
        this.options = options;
        // Copying means toggles never touch the caller's set, and LinkedHashSet keeps the
        // preselected order with new picks appended.
        this.selected = new LinkedHashSet<>(preselected);
        this.onDone = onDone;
    }

    @Override
    protected void init() {
        int cx = this.width / 2;

        EditBox search = addRenderableWidget(new EditBox(this.font, cx - 110, LIST_TOP - 26, 220, 20, this.title));
        search.setMaxLength(100);
        search.setHint(searchHint);
        search.setValue(query);
        search.setResponder(value -> {
            this.query = value;
            rebuildList();
        });

        // Leaves 40 pixels under the list for the button row at height - 28.
        int listHeight = this.height - LIST_TOP - 40;
        this.list = addRenderableWidget(new SimpleSelectionList(220, listHeight, LIST_TOP));
        list.setX(cx - 110);

        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> {
            onDone.accept(new LinkedHashSet<>(selected));
            onClose();
        }).bounds(cx - 102, this.height - 28, 100, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(cx + 2, this.height - 28, 100, 20).build());

        rebuildList();
    }

    private void rebuildList() {
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        for (Option opt : options) {
            // Filtered-out options only disappear from view, and their ids stay in selected.
            if (!FuzzySearch.matches(query, opt.search())) continue;
            entries.add(new SimpleSelectionList.Entry(
                    opt.id(), opt.label(), this::toggle, null, () -> selected.contains(opt.id())));
        }
        // Null highlights no row, because membership comes from each row's checked lambda instead.
        list.fill(entries, null);
    }

    private void toggle(String id) {
        // Remove returns false when the id is absent, so one call flips it: with {a}, toggling a
        // gives {} and toggling again gives {a}.
        if (!selected.remove(id)) selected.add(id);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        if (list == null) return;
        // With LIST_TOP 54 this is 23, five pixels above the search box at 28, so the panel wraps
        // both box and list.
        int top = LIST_TOP - 31;
        int bottom = list.getY() + list.getHeight() + 5;
        panel(graphics, list.getX() - 5, top, list.getWidth() + 10, bottom - top);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        screenTitle(graphics);
        // Empty when there are no options or the query matches none.
        if (list.children().isEmpty()) {
            graphics.centeredText(this.font, Component.translatable("gui.luna_npc.quest_prereq.empty"),
                    this.width / 2, LIST_TOP + 40, 0xFFC8C8D0);
        }
    }
}
