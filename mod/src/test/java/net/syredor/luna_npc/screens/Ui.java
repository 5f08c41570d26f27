package net.syredor.luna_npc.screens;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.ScreenHost;
import net.minecraft.core.BlockPos;
import net.syredor.luna_npc.TestGame;
import net.syredor.luna_npc.api.LunaNpcApi;
import net.syredor.luna_npc.api.NpcDefinition;
import net.syredor.luna_npc.item.LunaNpcItems;

/** Test setup: drives the open screen by what its widgets show, as a player reads them. */
final class Ui {
    static final BlockPos FLOOR = new BlockPos(0, 63, 0);

    private Ui() {
    }

    /** Clicks the n-th (0-based) visible, active widget whose text is exactly this. */
    static void press(TestGame game, String text, int n) {
        List<AbstractWidget> hits = game.screen().children().stream()
                .filter(w -> w.visible && w.active && w.getMessage().getString().equals(text)).toList();
        if (hits.size() <= n) throw new AssertionError("No \"" + text + "\" #" + n + " on\n" + game.shown());
        AbstractWidget w = hits.get(n);
        ScreenHost.clickAt(game.screen(), w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0);
    }

    static void press(TestGame game, String text) {
        press(game, text, 0);
    }

    /** Scrolls the editor's Combat panel down a notch at a time until a widget shows this text. */
    static void scrollTo(TestGame game, String text) {
        for (int i = 0; i < 80 && !shows(game, text); i++) game.screen().mouseScrolled(300, 100, 0, -1);
    }

    /** Clicks the row showing this text in the n-th (0-based) visible list of the screen, scrolling it into view. */
    static void row(TestGame game, int n, String text) {
        ObjectSelectionList<?> list = game.screen().children().stream().filter(w -> w.visible && w instanceof ObjectSelectionList<?>)
                .map(w -> (ObjectSelectionList<?>) w).skip(n).findFirst().orElseThrow();
        int i = list.children().stream().map(e -> e.getNarration().getString()).toList().indexOf(text);
        if (i < 0) throw new AssertionError("No row " + text + " on\n" + game.shown());
        list.setScrollAmount(list.scrollAmount() + list.getRowTop(i) - list.getY());
        ScreenHost.clickAt(game.screen(), list.getRowLeft() + 4, list.getRowTop(i) + 4);
    }

    static boolean shows(TestGame game, String text) {
        return game.screen().children().stream().anyMatch(w -> w.visible && w.active && w.getMessage().getString().equals(text));
    }

    /** Replaces, by keys, the text of the first visible field whose label or hint contains this ("" for any). */
    static void fill(TestGame game, String field, String value) {
        EditBox box = game.screen().children().stream().filter(w -> w instanceof EditBox b && b.visible
                && (b.getMessage().getString().contains(field) || b.getHint() != null && b.getHint().getString().contains(field)))
                .map(EditBox.class::cast).findFirst().orElseThrow(() -> new AssertionError("No field " + field + " on\n" + game.shown()));
        game.screen().setFocused(box);
        for (int i = 0; i < 64; i++) ScreenHost.key(game.screen(), 259);
        game.type(value);
    }

    /** Opens the editor with the create stick, names the NPC and opens a tab (paging the tab bar). */
    static void editor(TestGame game, String name, String tab) {
        game.useOn(LunaNpcItems.CREATE_NPC, FLOOR);
        fill(game, "Name", name);
        tab(game, tab);
    }

    /** Opens an editor tab, paging the tab bar with its arrows until it shows. */
    static void tab(TestGame game, String tab) {
        for (String arrow : List.of(">", "<")) {
            while (!shows(game, tab) && shows(game, arrow)) press(game, arrow);
        }
        if (shows(game, tab)) press(game, tab);
    }

    /** Presses Create from the General tab (on a 240-high window some tabs' widgets cover it). */
    static void create(TestGame game) {
        tab(game, "General");
        press(game, "Create");
    }

    /** Presses the Jobs tab's job type button until it shows this job. */
    static void job(TestGame game, String job) {
        cycle(game, job, "None", "Trading", "Quests", "Farming", "Dialog", "Patrol", "Bodyguard");
    }

    /** Presses the button showing one of these values until it shows the wanted one. */
    static void cycle(TestGame game, String wanted, String... values) {
        for (int i = 0; i < 20 && !shows(game, wanted); i++) {
            List.of(values).stream().filter(name -> shows(game, name)).findFirst().ifPresent(name -> press(game, name));
        }
    }

    static NpcDefinition npc(TestGame game, String name) {
        return LunaNpcApi.npcs(game.server).findByName(name).orElseThrow(() -> new AssertionError(name + ": " + game.chat()));
    }
}
