package net.syredor.luna_npc.screens;

import static net.syredor.luna_npc.screens.Ui.press;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.syredor.luna_npc.TestGame;
import net.syredor.luna_npc.api.NpcDialogActionType;
import net.syredor.luna_npc.api.NpcDialogCondition;
import net.syredor.luna_npc.api.NpcDialogConditionType;
import net.syredor.luna_npc.api.NpcDialogNode;
import net.syredor.luna_npc.api.NpcDefinition;

/** The dialog graph editor and its sub-screens, opened from the editor's Jobs tab. */
class DialogScreensTest {
    @Test // K5: a node with a line, a gated choice (choice + condition screens) and an action (add + edit action screens)
    void dialogBuiltInTheGraphIsSaved() {
        TestGame game = TestGame.start();
        Ui.editor(game, "Sage", "Jobs");
        Ui.job(game, "Dialog");
        Ui.fill(game, "Dialog Name", "Greeting");
        press(game, "Edit Dialog Graph");
        press(game, "New Node");
        Ui.fill(game, "NPC line", "Hello traveler");
        press(game, "Add", 0); // a choice, ending the dialog
        press(game, "Cond");
        press(game, "Add");
        press(game, "No"); // negate: "quest q1 is not completed"
        Ui.fill(game, "", "q1");
        press(game, "Done");
        press(game, "Done");
        press(game, "Add", 1); // an action
        game.click("Give XP");
        Ui.fill(game, "", "7");
        press(game, "Done");
        press(game, "Done");
        Ui.create(game);

        NpcDefinition sage = Ui.npc(game, "Sage");
        NpcDialogNode node = sage.jobs().dialog().nodes().get(0);
        assertEquals("Hello traveler", node.speakerLine());
        assertEquals(new NpcDialogCondition(NpcDialogConditionType.QUEST_COMPLETED, "q1", 1, true),
                node.choices().get(0).conditions().get(0));
        assertEquals(NpcDialogActionType.GIVE_XP, node.actions().get(0).type());
        assertEquals(7, node.actions().get(0).intArg());
        game.stop();
    }
}
