/*
 * Lists every dialog action type as a row in a centred selection list. Picking a row replaces this
 * screen with the action editor, seeded with a default action of that type. The parent, node list
 * and onAdd callback are handed to the editor, so the editor, not this screen, delivers the new
 * action. Cancel goes back to the parent without calling onAdd.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.syredor.luna_npc.api.NpcDialogAction;
import net.syredor.luna_npc.api.NpcDialogActionType;
import net.syredor.luna_npc.api.NpcDialogNode;
import net.syredor.luna_npc.api.NpcQuest;
import net.syredor.luna_npc.api.NpcQuestCompletion;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Step one of adding an action: pick the type from a scrollable list, then
 * configure it on {@link EditDialogActionScreen}.
 */
public class AddDialogActionScreen extends LunaScreen {

    private static final int LIST_TOP = 54;

    private final LunaScreen parent;
    private final Consumer<NpcDialogAction> onAdd;
    /** Passed on to the action editor. */
    private final List<NpcDialogNode> allNodes;
    private SimpleSelectionList typeList;

    public AddDialogActionScreen(LunaScreen parent, Consumer<NpcDialogAction> onAdd,
            List<NpcDialogNode> allNodes) {
        super(Component.translatable("gui.luna_npc.dialog.action.add_title"));
        this.parent = parent;
        this.onAdd = onAdd;
        this.allNodes = allNodes;
    }

    @Override
    protected void init() {
        int cx = width / 2;
        int w = 220;
        // The 40 pixels left below the list hold the cancel button; for example, a height of 240
        // gives a list 146 pixels tall.
        int h = height - LIST_TOP - 40;
        typeList = addRenderableWidget(new SimpleSelectionList(w, h, LIST_TOP));
        typeList.setX(cx - w / 2);

        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        for (NpcDialogActionType type : NpcDialogActionType.values()) {
            entries.add(new SimpleSelectionList.Entry(type.getSerializedName(),
                    EditDialogNodeScreen.actionTypeLabel(type), id -> pick(type)));
        }
        // Passing null as the chosen entry starts the list with no row selected.
        typeList.fill(entries, null);

        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL,
                        b -> onClose())
                .bounds(cx - 50, height - 28, 100, 20).build()); // cancel
    }

    private void pick(NpcDialogActionType type) {
        // The editor gets this screen's parent rather than this screen, so leaving the editor
        // skips past the type picker.
        Minecraft.getInstance().setScreenAndShow(new EditDialogActionScreen(
                parent, defaultAction(type), allNodes, onAdd));
    }

    /**
     * Gives an action of the given type with every other field empty, zero, false or blank, for
     * the editor to fill in; the quest slot always holds a fresh blank quest.
     */
    static NpcDialogAction defaultAction(NpcDialogActionType type) {
        return new NpcDialogAction(type, "", 0, List.of(), blankQuest(),
                BlockPos.ZERO, "", false);
    }

    private static NpcQuest blankQuest() {
        return NpcQuest.create("Quest", List.of(),
                NpcQuestCompletion.TURN_IN, 0, 0, 0, List.of());
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        // Panels can be drawn before init has built the list, so nothing is framed until it
        // exists.
        if (typeList == null) {
            return; // list not built yet
        }
        // The frame reaches 5 pixels past the list on every side.
        int top = LIST_TOP - 5;
        int bottom = typeList.getY() + typeList.getHeight() + 5;
        panel(graphics, typeList.getX() - 5, top,
                typeList.getWidth() + 10, bottom - top);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX,
            int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        screenTitle(graphics);
    }
}
