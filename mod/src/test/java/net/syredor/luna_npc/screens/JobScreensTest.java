/*
 * Drives the Jobs tab's trade, quest and farm sub-editors by pressing widgets by the text they
 * show. It then reads the saved NPC definition back from the server registry and checks what each
 * editor stored. Each test starts its own TestGame, opens the editor with Ui.editor and picks the
 * job with Ui.job. The presses must follow the screen order, since Ui.press only finds widgets on
 * the screen that is open now. Each nested screen is left with Done before Ui.create goes back to
 * General and presses Create, and each test stops its game at the end.
 */
package net.syredor.luna_npc.screens;

import static net.syredor.luna_npc.screens.Ui.press;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.screens.ScreenHost;
import net.syredor.luna_npc.TestGame;
import net.syredor.luna_npc.api.NpcFarmSubType;
import net.syredor.luna_npc.api.NpcObjectiveType;
import net.syredor.luna_npc.api.NpcQuest;
import net.syredor.luna_npc.api.NpcQuestObjective;
import net.syredor.luna_npc.api.NpcTrade;
import net.syredor.luna_npc.api.NpcTradeStack;

/** The Jobs tab's sub-type editors (trade, quest, farm) and the pickers they open. */
class JobScreensTest {
    @Test // K6: a trade variant with one trade, its cost and result picked and counted
    void tradeVariantEditorsBuildTheTrade() {
        TestGame game = TestGame.start();
        Ui.editor(game, "Trader", "Jobs");
        Ui.job(game, "Trading");
        press(game, "Add");
        press(game, "Add Trade");
        // The index counts only visible, active widgets labelled exactly Edit Trade, in the
        // screen's child order, so adding or hiding a slot shifts which index reaches the first
        // result slot.
        press(game, "Edit Trade", 0); // first cost slot
        Ui.fill(game, "Choose Item", "arrow");
        // Index 1 skips the first widget carrying this same label, so the picker has to keep that
        // widget ahead of the first match the search text leaves.
        press(game, "Choose Item", 1);
        Ui.fill(game, "", "3"); // its count
        press(game, "Edit Trade", 4); // first result slot
        Ui.fill(game, "Choose Item", "enchanted");
        press(game, "Choose Item", 1);
        press(game, "Done");
        press(game, "Done");
        Ui.create(game);
        NpcTrade trade = Ui.npc(game, "Trader").jobs().tradeSubTypes().get(0).trades().get(0);
        // The search text arrow resolves to minecraft:arrow and the typed 3 becomes its count,
        // while the result keeps count 1 because no count is typed for it.
        assertEquals(List.of(new NpcTradeStack("minecraft:arrow", 3, List.of())), trade.inputs());
        assertEquals(List.of(new NpcTradeStack("minecraft:enchanted_book", 1, List.of())), trade.outputs());
        game.stop();
    }

    @Test // K7: two quests; the second enters a dimension (registry picker) and requires the first (multi-select picker)
    void questVariantEditorsBuildObjectivesAndPrerequisites() {
        TestGame game = TestGame.start();
        Ui.editor(game, "Giver", "Jobs");
        Ui.job(game, "Quests");
        press(game, "Add");
        press(game, "Add Quest");
        Ui.fill(game, "", "First");
        press(game, "Done");
        press(game, "Add Quest");
        // Ui.cycle presses whichever of these labels shows now, up to 20 times, so the list must
        // name every label the objective button passes through on its way to Enter Dimension.
        Ui.cycle(game, "Enter Dimension", "Kill Mobs", "Collect Items", "Kill Players", "Enter Biome", "Enter Structure");
        press(game, "Add");
        game.click("Overworld");
        // The label carries the number of chosen prerequisites, so this exact text matches only
        // while none is picked.
        press(game, "Required Quests (0)");
        game.click("First");
        press(game, "Done");
        press(game, "Done");
        press(game, "Done");
        Ui.create(game);
        List<NpcQuest> quests = Ui.npc(game, "Giver").jobs().questSubTypes().get(0).quests();
        assertEquals(List.of(new NpcQuestObjective(NpcObjectiveType.ENTER_DIMENSION, "minecraft:overworld", 1, "")),
                quests.get(1).objectives());
        // Prerequisites are stored as the first quest's generated id, not its title First.
        assertEquals(List.of(quests.get(0).questId()), quests.get(1).prerequisiteQuestIds());
        game.stop();
    }

    @Test // K8: a farm variant with one crop picked and a wider work radius
    void farmVariantEditorKeepsCropAndRadius() {
        TestGame game = TestGame.start();
        Ui.editor(game, "Farmer", "Jobs");
        Ui.job(game, "Farming");
        press(game, "Add");
        // The crop row is clicked by the text it shows here, the melon block's translation key,
        // and it is saved as the block id minecraft:melon.
        game.click("block.minecraft.melon");
        // Sliding Work Radius to its far end (1.0) stores the largest radius, which the check
        // below expects to be 64.
        ScreenHost.slide(game.screen(), "Work Radius", 1.0);
        press(game, "Done");
        Ui.create(game);
        NpcFarmSubType farm = Ui.npc(game, "Farmer").jobs().farmSubTypes().get(0);
        assertEquals(List.of("minecraft:melon"), farm.cropBlockIds());
        assertEquals(64, farm.radius());
        game.stop();
    }
}
