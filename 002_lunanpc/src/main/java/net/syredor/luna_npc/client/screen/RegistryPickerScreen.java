/*
 * Lets the user pick one id from a list of biomes, structures or dimensions, narrowed by a fuzzy
 * search. Each static factory builds a sorted Option list from a client-side source and passes it
 * with a callback to the constructor. init adds the search box, the list and the Cancel button.
 * Each keystroke stores the query, and rebuildList re-scores every option against it. Picking a
 * row runs the callback and then returns to the parent screen.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.syredor.luna_npc.client.ClientStructures;
import net.syredor.luna_npc.client.util.FuzzySearch;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * One reusable, searchable list picker for a registry — biome / structure / dimension.
 * It is a flat, fuzzily-filtered {@link SimpleSelectionList}: click a row to pick it;
 * Cancel returns to the parent untouched.
 *
 * <p>Each entry point resolves its own options client-side (biomes from the connection's
 * registry access, structures from {@link ClientStructures}, dimensions from the connection's
 * level keys) and hands this screen {@link Option}s plus a callback.
 */
public class RegistryPickerScreen extends LunaScreen {

    /** A selectable row: its stored id, a display label, and the text the query is fuzzy-matched against. */
    public record Option(String id, Component label, String search) {}

    /**
     * The list starts below the search box, which spans y 28 to 48.
     */
    private static final int LIST_TOP = 54;

    private final Screen parent;
    private final Component searchHint;
    private final List<Option> options;
    private final Consumer<String> onSelected;

    private SimpleSelectionList list;
    private String query = "";

    public RegistryPickerScreen(Screen parent, Component title, Component searchHint,
                                List<Option> options, Consumer<String> onSelected) {
        super(title);
        this.parent = parent;
        this.searchHint = searchHint;
        this.options = options;
        this.onSelected = onSelected;
    }

    /** A biome picker over every biome registered on the current connection. */
    public static RegistryPickerScreen biomes(Screen parent, Consumer<String> onSelected) {
        // Without a connection the picker opens with no options.
        List<Option> options = new ArrayList<>();
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null) {
            connection.registryAccess().lookup(Registries.BIOME).ifPresent(registry ->
                    registry.listElements().forEach(ref -> {
                        Identifier id = ref.key().identifier();
                        // Label from the biome's translation key.
                        Component label = Component.translatable("biome." + id.getNamespace()
                                + "." + id.getPath());
                        // The search text joins the id and the translated name, so a query can
                        // match either; for example, "minecraft:plains" uses the key
                        // "biome.minecraft.plains".
                        options.add(new Option(id.toString(), label, id + " " + label.getString()));
                    }));
        }
        sortByLabel(options);
        return new RegistryPickerScreen(parent,
                Component.translatable("gui.luna_npc.biome_picker.title"),
                Component.translatable("gui.luna_npc.biome_picker.search"),
                options, onSelected);
    }

    /** A structure picker over the keys known to {@link ClientStructures}. */
    public static RegistryPickerScreen structures(Screen parent, Consumer<String> onSelected) {
        List<Option> options = new ArrayList<>();
        // Only the id is searched here, not the label; an unparsable id keeps its full text as the
        // path.
        for (String id : ClientStructures.all()) {
            Identifier parsed = Identifier.tryParse(id);
            String path = parsed == null ? id : parsed.getPath();
            options.add(new Option(id, Component.literal(CreateNpcScreen.prettify(path)), id));
        }
        sortByLabel(options);
        return new RegistryPickerScreen(parent,
                Component.translatable("gui.luna_npc.structure_picker.title"),
                Component.translatable("gui.luna_npc.structure_picker.search"),
                options, onSelected);
    }

    /** A dimension picker over every dimension present on the current connection. */
    public static RegistryPickerScreen dimensions(Screen parent, Consumer<String> onSelected) {
        List<Option> options = new ArrayList<>();
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null) {
            // Every level key on the connection becomes a row, searched by its full id.
            connection.levels().forEach(key -> {
                Identifier id = key.identifier();
                options.add(new Option(id.toString(),
                        Component.literal(CreateNpcScreen.prettify(id.getPath())), id.toString()));
            });
        }
        sortByLabel(options);
        return new RegistryPickerScreen(parent,
                Component.translatable("gui.luna_npc.dimension_picker.title"),
                Component.translatable("gui.luna_npc.dimension_picker.search"),
                options, onSelected);
    }

    private static void sortByLabel(List<Option> options) {
        // Sorts case-insensitively with Locale.ROOT; because List.sort is stable, this order also
        // decides equal-score ties in rebuildList.
        options.sort(Comparator.comparing(option -> option.label().getString().toLowerCase(Locale.ROOT)));
    }

    @Override
    protected void init() {
        int cx = this.width / 2;

        EditBox search = addRenderableWidget(new EditBox(
                this.font, cx - 110, 28, 220, 20, this.title));
        search.setMaxLength(100);
        search.setHint(searchHint);
        // Restores the query when init runs again, for example after a resize, since query
        // outlives the widgets.
        search.setValue(query);
        // Attached after setValue, so restoring the text cannot trigger rebuildList before the new
        // list is created below.
        search.setResponder(value -> {
            query = value;
            rebuildList();
        });

        // Fills the height from LIST_TOP to 40 px above the bottom; for example, height 240 gives
        // 146 px, ending at y 200, above the Cancel button at y 212.
        this.list = addRenderableWidget(new SimpleSelectionList(220, this.height - LIST_TOP - 40, LIST_TOP));
        list.setX(cx - 110);

        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
                .bounds(cx - 50, this.height - 28, 100, 20)
                .build());

        rebuildList();
    }

    private void rebuildList() {
        // Best fuzzy match first; rows that don't match are left out.
        List<ScoredEntry> scored = new ArrayList<>();
        for (Option option : options) {
            // A negative score means no match; a higher score is a better match.
            int rank = FuzzySearch.score(query, option.search());
            if (rank < 0) continue;
            scored.add(new ScoredEntry(
                    new SimpleSelectionList.Entry(option.id(), option.label(), this::pick), rank));
        }
        // Sorted best score first.
        scored.sort((a, b) -> Integer.compare(b.score(), a.score()));
        List<SimpleSelectionList.Entry> entries = new ArrayList<>(scored.size());
        for (ScoredEntry s : scored) entries.add(s.entry());
        // No row is preselected.
        list.fill(entries, null);
    }

    private void pick(String id) {
        // The callback runs before the parent screen is shown again.
        onSelected.accept(id);
        onClose();
    }

    @Override
    public void onClose() {
        // Cancel and a pick both come here, so the parent screen is restored in both cases instead
        // of the screen being closed outright.
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        // Panels can be drawn before init has created the list.
        if (list == null) return;
        int top = 23;
        // The panel runs from y 23, just above the search box, to 5 px below the list.
        int bottom = list.getY() + list.getHeight() + 5;
        panel(graphics, list.getX() - 5, top, list.getWidth() + 10, bottom - top);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        screenTitle(graphics);
        // Shown when the query matches nothing or there are no options.
        if (list.children().isEmpty()) {
            graphics.centeredText(font, Component.translatable("gui.luna_npc.npc_list.empty"),
                    this.width / 2, LIST_TOP + 40, 0xFFC8C8D0);
        }
    }
}
