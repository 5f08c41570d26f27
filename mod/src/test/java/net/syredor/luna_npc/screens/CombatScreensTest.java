/*
 * These UI tests drive the NPC editor's combat, inventory, sound and trait sub-screens by clicking
 * button labels, then save the NPC and read its definition back. Ui.editor opens the editor on a
 * named tab, and press finds a button by label on the screen that is current, with an index when a
 * label appears more than once. Ui.create saves, and Ui.npc reads the saved definition. Each
 * sequence of presses has to follow the order in which screens open and close.
 */
package net.syredor.luna_npc.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.syredor.luna_npc.screens.Ui.press;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.screens.ScreenHost;
import net.syredor.luna_npc.TestGame;
import net.syredor.luna_npc.api.NpcAdvancedCombat;
import net.syredor.luna_npc.api.NpcAttackEffect;
import net.syredor.luna_npc.api.NpcCombatSettings;
import net.syredor.luna_npc.api.NpcDefinition;
import net.syredor.luna_npc.api.NpcEquipmentSettings;
import net.syredor.luna_npc.api.NpcRegenConditionType;
import net.syredor.luna_npc.api.NpcRegenSettings;
import net.syredor.luna_npc.api.NpcCombatRule;
import net.syredor.luna_npc.api.NpcCombatTriggerType;
import net.syredor.luna_npc.client.screen.CombatGraphScreen;

/** The combat sub-editors opened from the editor's Combat tab; their results reach the saved NPC. */
class CombatScreensTest {
    @Test // K4: rule graph, trigger, condition, action and attack library screens hand their edits back
    void ruleGraphEditsReachTheSavedNpc() {
        TestGame game = TestGame.start();
        // Opens the editor for a new NPC named Boss on its Combat tab.
        Ui.editor(game, "Boss", "Combat");
        press(game, "Advanced");
        // The label shows one rule already exists, so the new rule is expected at index 1 at 510.
        press(game, "Edit Rules (1)");
        assertInstanceOf(CombatGraphScreen.class, game.screen());
        press(game, "Attack Library");
        press(game, "Add"); // the attack editor
        Ui.fill(game, "Name", "slam");
        press(game, "Done");
        // The first Done closes the attack editor and the second closes the library, back to the
        // rule graph.
        press(game, "Done");
        press(game, "New Rule");
        press(game, "Trigger: Always"); // the trigger screen
        // A single press on the type button moves it off Always; the saved trigger is INTERVAL at
        // 511.
        press(game, "Type: Always");
        press(game, "Done");
        press(game, "Add", 0); // the condition screen, then its right-hand value screen
        press(game, "Constant \u2014 50");
        // The value field has an empty label, and the 30 typed here replaces the 50 shown on the
        // button.
        Ui.fill(game, "", "30");
        press(game, "Done");
        press(game, "Done");
        // Index 1 picks the second Add button on the rule screen, the one for actions.
        press(game, "Add", 1); // the action screen: Use Attack, on the only attack
        press(game, "Done");
        press(game, "Done");
        Ui.create(game);
        NpcAdvancedCombat advanced = Ui.npc(game, "Boss").combat().advanced();
        assertEquals("slam", advanced.attackLibrary().get(0).name());
        NpcCombatRule rule = advanced.rules().get(1);
        assertEquals(NpcCombatTriggerType.INTERVAL, rule.trigger().type());
        assertEquals(30f, rule.conditions().get(0).right().value());
        assertEquals("slam", rule.actions().get(0).stringArg());
        game.stop();
    }

    @Test // K9: target effects + effect picker, impact particle picker and range switch + rule screens
    void combatTabPickersHandTheirChoiceBack() {
        TestGame game = TestGame.start();
        Ui.editor(game, "Archer", "Combat");
        press(game, "Effects (0)");
        press(game, "Add Effect");
        // The effect is picked by its translation key.
        game.click("effect.minecraft.resistance");
        press(game, "Back");
        // The impact particle button, labelled None, is scrolled into view before pressing.
        Ui.scrollTo(game, "None");
        press(game, "None");
        game.click("minecraft:flame");
        press(game, "Select");
        Ui.scrollTo(game, "Range Switch: Off");
        press(game, "Range Switch: Off");
        press(game, "Enabled: No");
        press(game, "Add");
        press(game, "Done");
        press(game, "Done");
        assertTrue(Ui.shows(game, "Range Switch: 1 Rules"), game.shown());
        Ui.create(game);
        NpcCombatSettings combat = Ui.npc(game, "Archer").combat();
        // Only the effect was picked, so its strength 5 and 0 come from the editor's defaults.
        assertEquals(List.of(new NpcAttackEffect("minecraft:resistance", 5f, 0)), combat.melee().effects());
        assertEquals("minecraft:flame", combat.melee().impact().particleId());
        assertTrue(combat.rangeSwitch().enabled());
        assertEquals(1, combat.rangeSwitch().rules().size());
        game.stop();
    }

    @Test // K9: item picker, slot action, enchant, sound picker and regen + regen condition screens
    void inventorySoundAndRegenPickersHandTheirChoiceBack() {
        TestGame game = TestGame.start();
        Ui.editor(game, "Smith", "Inventory");
        // Index 4 selects the main-hand button among the Equipment buttons. With the hand empty,
        // it opens the item picker.
        press(game, "Equipment", 4); // main hand, empty: the item picker
        Ui.fill(game, "Choose Item", "arrow");
        // Index 1 is the first slot of the item grid.
        press(game, "Choose Item", 1); // first grid slot
        press(game, "Equipment", 4); // filled: replace or enchant
        press(game, "Enchant");
        // Moves the slider labelled "0" to 0.3, which gives the main hand the single enchantment
        // checked at 570.
        ScreenHost.slide(game.screen(), "0", 0.3);
        press(game, "Save");
        press(game, "Sounds");
        // Index 2 is the ambient sound button among those with the note label.
        press(game, "\u266A", 2); // ambient sound
        game.click("minecraft:entity.villager.yes");
        press(game, "Select");
        press(game, "Traits");
        press(game, "Regeneration...");
        press(game, "Enabled: No");
        press(game, "Add");
        // One press moves the condition off Out of Combat; the saved type is NO_DAMAGE_SECONDS.
        press(game, "Condition: Out of Combat");
        press(game, "Done");
        press(game, "Done");
        Ui.create(game);
        NpcDefinition smith = Ui.npc(game, "Smith");
        assertEquals("minecraft:arrow", smith.equipment().mainHandId());
        assertEquals(1, smith.equipment().enchantments().get(NpcEquipmentSettings.SLOT_MAIN_HAND).size());
        assertEquals("minecraft:entity.villager.yes", smith.ambientSoundId());
        NpcRegenSettings regen = smith.traits().regen();
        assertTrue(regen.enabled());
        assertEquals(NpcRegenConditionType.NO_DAMAGE_SECONDS, regen.conditions().get(0).type());
        game.stop();
    }
}
