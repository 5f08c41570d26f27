/*
 * Checks that the mod's English language file gives text to the labels its screens show. It walks
 * every editor tab and the NPC list, and checks that enum-built keys resolve for every value. A
 * missing translation shows on screen as the raw key, and RAW_KEY catches it in game.shown().
 */
package net.syredor.luna_npc.screens;

import static net.syredor.luna_npc.screens.Ui.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.screens.ScreenHost;
import net.minecraft.network.chat.Component;
import net.syredor.luna_npc.TestGame;
import net.syredor.luna_npc.api.LunaNpcApi;
import net.syredor.luna_npc.api.NpcCombatActionType;
import net.syredor.luna_npc.api.NpcEditAccess;
import net.syredor.luna_npc.api.NpcSkinFailure;
import net.syredor.luna_npc.client.screen.NpcListScreen;
import net.syredor.luna_npc.item.LunaNpcItems;

/** The mod's language file gives every label the screens show an English text. */
class LangTest {
    /**
     * Matches the start of a gui., message. or item. key in the luna_npc namespace. The word
     * boundary keeps it from matching inside a longer word.
     */
    static final Pattern RAW_KEY = Pattern.compile("\\b(gui|message|item)\\.luna_npc\\.");
    /**
     * Ui.tab pages the tab bar both ways until a tab shows, so this order does not need to match
     * the bar's.
     */
    static final List<String> TABS = List.of("General", "Traits", "Movement", "Navigation", "Combat", "Faction", "Sounds",
            "Inventory", "Spawn", "Jobs");

    static void assertEnglish(TestGame game) {
        // The failure message is the whole shown screen text, so a failing run shows which label
        // leaked.
        assertFalse(RAW_KEY.matcher(game.shown()).find(), game.shown());
    }

    @Test // the editor's tabs and the NPC list show no raw keys
    void editorAndListShowEnglishLabels() {
        // The language file is checked first, so a missing file fails here plainly rather than
        // through raw keys on every screen.
        assertNotNull(LangTest.class.getResource("/assets/luna_npc/lang/en_us.json"));
        TestGame game = TestGame.start();
        // Ann is created so that the NPC list has a row to open.
        LunaNpcApi.npcs(game.server).create("Ann", NpcEditAccess.SHARED);
        Ui.editor(game, "Bo", "General");
        for (String tab : TABS) {
            Ui.tab(game, tab);
            assertEnglish(game);
        }
        game.useOn(LunaNpcItems.EDIT_NPC, Ui.FLOOR);
        assertInstanceOf(NpcListScreen.class, game.screen());
        game.click("Ann");
        assertEnglish(game);
        game.stop();
    }

    @Test // keys built from enum values resolve for every value (skin failures; combat action labels)
    void enumBuiltKeysResolveForEveryValue() {
        for (NpcSkinFailure failure : NpcSkinFailure.values()) {
            // Component.translatable returns the key itself when no translation exists, so a
            // string different from the key means this value's key resolved.
            assertNotEquals(failure.translationKey(), Component.translatable(failure.translationKey()).getString());
        }
        TestGame game = TestGame.start();
        Ui.editor(game, "Cy", "Combat");
        press(game, "Advanced");
        press(game, "Edit Rules (1)");
        press(game, "New Rule");
        press(game, "Add", 1); // the action screen, its type cycle labelled through CombatLabels
        Set<String> labels = new HashSet<>();
        // Clicks the type cycle, the screen's first child, 2 pixels inside its corner once per
        // enum value, collecting each label it shows.
        for (int i = 0; i < NpcCombatActionType.values().length; i++) {
            String label = game.screen().children().get(0).getMessage().getString();
            labels.add(label);
            assertFalse(RAW_KEY.matcher(label).find(), label);
            ScreenHost.clickAt(game.screen(), game.screen().children().get(0).getX() + 2, game.screen().children().get(0).getY() + 2);
        }
        // The set must hold one distinct label per value, so two values sharing a label, or the
        // cycle skipping one, fails here.
        assertEquals(NpcCombatActionType.values().length, labels.size(), labels.toString());
        game.stop();
    }
}
