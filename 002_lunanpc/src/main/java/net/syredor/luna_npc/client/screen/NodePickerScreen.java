/*
 * Lets the user pick a dialog node to jump to by searching numbered node labels. Each change to
 * the search field rebuilds the list: a fixed "end" entry comes first, then every node whose label
 * FuzzySearch scores as a match, sorted by descending score. Picking any entry passes that entry's
 * id to onSelected and returns to the parent. nodeLabel uses the same "index: snippet" format, so
 * a stored node id can be shown elsewhere exactly as it appears in this list.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.syredor.luna_npc.api.NpcDialogNode;
import net.syredor.luna_npc.client.util.FuzzySearch;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** Searchable, ranked list of dialog graph nodes, headed by an "end" entry. */
public class NodePickerScreen extends LunaScreen {

    /**
     * The list begins below the search field, which spans y 28 to 48.
     */
    private static final int LIST_TOP = 54;
    /**
     * Longer speaker lines are cut to this many characters and followed by an ellipsis.
     */
    private static final int SNIPPET_LENGTH = 28;

    private final Screen parent;
    private final List<NpcDialogNode> nodes;
    private final Consumer<String> onSelected;
    private SimpleSelectionList nodeList;
    private EditBox searchField;

    public NodePickerScreen(Screen parent, List<NpcDialogNode> nodes, Consumer<String> onSelected) {
        super(Component.translatable("gui.luna_npc.dialog.node_picker.title"));
        this.parent = parent;
        this.nodes = nodes;
        this.onSelected = onSelected;
    }

    @Override
    protected void init() {
        int centerX = width / 2;
        searchField = addRenderableWidget(new EditBox(font, centerX - 110, 28, 220, 20, title));
        searchField.setHint(Component.translatable("gui.luna_npc.dialog.node_picker.search"));
        // Refilters on every keystroke.
        searchField.setResponder(value -> rebuildList());

        // The list height stops 40 px above the bottom, leaving room for the Cancel button at
        // height - 28.
        nodeList = addRenderableWidget(new SimpleSelectionList(220, height - LIST_TOP - 40, LIST_TOP));
        nodeList.setX(centerX - 110);

        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
            .bounds(centerX - 50, height - 28, 100, 20)
            .build());
        // Fills the list once at open time, using whatever the new search field holds.
        rebuildList();
    }

    private void rebuildList() {
        String query = searchField.getValue();
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();

        // Added before any filtering, so this entry shows up whatever the query is and stays at
        // the top. Choosing it sends its own id to onSelected through finish.
        SimpleSelectionList.Entry endEntry = new SimpleSelectionList.Entry(
            "",
            Component.translatable("gui.luna_npc.dialog.node_picker.end"),
            this::finish);
        entries.add(endEntry);

        List<NodeScored> scored = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
            Component label = indexedLabel(i, nodes.get(i));
            // The query is matched against the whole label, including the "N: " prefix, so typing
            // a node's number can find it. A negative score removes the node.
            int rank = FuzzySearch.score(query, label.getString());
            if (rank >= 0) {
                scored.add(new NodeScored(
                    new SimpleSelectionList.Entry(nodes.get(i).nodeId(), label, this::finish),
                    rank));
            }
        }
        // Sorts by descending score. List.sort is stable, so nodes with equal scores keep their
        // graph order.
        scored.sort((a, b) -> Integer.compare(b.score(), a.score()));
        for (NodeScored s : scored) {
            entries.add(s.entry());
        }
        // A null selection means no row starts highlighted.
        nodeList.fill(entries, null);
    }

    private void finish(String nodeId) {
        onSelected.accept(nodeId);
        onClose();
    }

    private static Component indexedLabel(int index, NpcDialogNode node) {
        // Numbers are 1-based: the node at index 0 reads "1: ...".
        return Component.literal((index + 1) + ": " + snippet(node));
    }

    /** Readable label for a stored node id. */
    static Component nodeLabel(List<NpcDialogNode> nodes, String nodeId) {
        // Linear scan by id. An id that no node has falls back to the translated "unknown" label.
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).nodeId().equals(nodeId)) {
                return indexedLabel(i, nodes.get(i));
            }
        }
        return Component.translatable("gui.luna_npc.dialog.node_picker.unknown");
    }

    private static String snippet(NpcDialogNode node) {
        if (node.speakerLine().isBlank()) {
            return Component.translatable("gui.luna_npc.dialog.graph.empty_node").getString();
        }
        String line = node.speakerLine();
        // Example: a 40-character line becomes its first 28 characters plus "…". Blank lines use
        // the empty-node text instead.
        return line.length() <= SNIPPET_LENGTH ? line : line.substring(0, SNIPPET_LENGTH) + "…";
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        // Draws nothing until init has created the widgets.
        if (nodeList == null) {
            return;
        }
        // A single panel spans from 5 px above the search field to 5 px below the list.
        int top = searchField.getY() - 5;
        int bottom = nodeList.getY() + nodeList.getHeight() + 5;
        panel(graphics, nodeList.getX() - 5, top, nodeList.getWidth() + 10, bottom - top);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        screenTitle(graphics);
    }
}
