/*
 * Checks that advanced combat settings round-trip and that their rules act only when their
 * conditions hold. advanced builds three rules on one distance condition, target distance compared
 * with 10, using the helpers attack and rule. One test sends a definition through the network
 * stream codec and through a save and restart; the others spawn NPCs with CombatTickTest.npc, tick
 * the game and read health and combat state.
 */
package net.syredor.luna_npc.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.syredor.luna_npc.TestGame;
import net.syredor.luna_npc.api.NpcAdvancedCombat;
import net.syredor.luna_npc.api.NpcAttackEffect;
import net.syredor.luna_npc.api.NpcCombatAction;
import net.syredor.luna_npc.api.NpcCombatActionType;
import net.syredor.luna_npc.api.NpcCombatAttack;
import net.syredor.luna_npc.api.NpcCombatAttackKind;
import net.syredor.luna_npc.api.NpcCombatComparator;
import net.syredor.luna_npc.api.NpcCombatCondition;
import net.syredor.luna_npc.api.NpcCombatMode;
import net.syredor.luna_npc.api.NpcCombatPlacement;
import net.syredor.luna_npc.api.NpcCombatRule;
import net.syredor.luna_npc.api.NpcCombatSettings;
import net.syredor.luna_npc.api.NpcCombatTrigger;
import net.syredor.luna_npc.api.NpcPlacementCentre;
import net.syredor.luna_npc.api.NpcPlacementShape;
import net.syredor.luna_npc.api.NpcTargetSelector;
import net.syredor.luna_npc.api.NpcValueSource;
import net.syredor.luna_npc.api.NpcValueSourceType;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.network.NpcSummary;
import net.syredor.luna_npc.npc.NpcManager;

/** F6: advanced combat rules travel unchanged and fire only while their conditions hold. */
class AdvancedCombatTest {
    /**
     * Every attack built here has the same settings apart from name and damage, so rules pick
     * between attacks only by name.
     */
    static NpcCombatAttack attack(String name, float damage) {
        return new NpcCombatAttack(name, NpcCombatAttackKind.MELEE, damage, 8, 20, "minecraft:arrow", false, false, 1, 0,
                List.of(new NpcAttackEffect("minecraft:resistance", 2, 1)),
                new NpcCombatPlacement(NpcPlacementCentre.SELF, NpcPlacementShape.RING, 1, 4, 6, 45, 0));
    }

    /**
     * Each rule tests one condition: the distance to the target compared with the constant 10,
     * inverted when negate is set, and runs one action on the primary target with arg as its
     * argument, such as the attack name for USE_ATTACK.
     */
    static NpcCombatRule rule(boolean negate, NpcCombatComparator comparator, NpcCombatActionType type, String arg) {
        NpcCombatCondition distance = new NpcCombatCondition(new NpcValueSource(NpcValueSourceType.DISTANCE_TO_TARGET, 0, 0, 0, ""),
                comparator, NpcValueSource.constant(10), negate);
        NpcCombatAction action = new NpcCombatAction(type, NpcTargetSelector.PRIMARY, NpcCombatPlacement.atTarget(),
                NpcValueSource.constant(0), 200, 0, arg, List.of(), false);
        return new NpcCombatRule(NpcCombatTrigger.always(), List.of(distance), List.of(action), 0.5f, true, 40, -20);
    }

    /** Target within 10 blocks: the "far" rule (big) stays quiet, the "near" one (slam) and the negated "far" one (invuln) fire. */
    static NpcCombatSettings advanced() {
        // Slam deals 6 and big 10, so the target's lost health shows which attack ran.
        return NpcCombatSettings.defaults().withCombatMode(NpcCombatMode.ADVANCED).withAdvanced(new NpcAdvancedCombat(true, 16,
                List.of(attack("slam", 6), attack("big", 10)), List.of(
                        rule(false, NpcCombatComparator.GREATER, NpcCombatActionType.USE_ATTACK, "big"),
                        rule(false, NpcCombatComparator.LESS, NpcCombatActionType.USE_ATTACK, "slam"),
                        rule(true, NpcCombatComparator.GREATER, NpcCombatActionType.INVULN, ""))));
    }

    @Test // F6: a definition with advanced rules survives the save file (CODEC) and the wire (STREAM_CODEC)
    void definitionWithRulesTravelsUnchanged() {
        TestGame game = TestGame.start();
        // A new definition in the server's NPC manager, with its combat replaced by advanced.
        var def = NpcManager.get(game.server).create(net.syredor.luna_npc.api.NpcEditAccess.SHARED);
        def.setCombat(advanced());
        NpcSummary sent = NpcSummary.of(def, false);
        ByteBuf buffer = Unpooled.buffer();
        NpcSummary.STREAM_CODEC.encode(buffer, sent);
        // Decoding must give an equal summary and leave no readable bytes, so the decoder reads
        // exactly what the encoder wrote.
        assertEquals(sent, NpcSummary.STREAM_CODEC.decode(buffer));
        assertEquals(0, buffer.readableBytes());
        TestGame again = game.restart();
        // restart saves and reloads the same world folder; a freshly built advanced() is compared,
        // so the check rests on equality of the settings' values.
        assertEquals(advanced(), NpcManager.get(again.server).byLunaId(def.lunaId()).orElseThrow().combat());
        again.stop();
    }

    @Test // F6: the engine (through NpcCombatController) runs a rule's action only when its conditions hold
    void ruleFiresOnlyWhenItsConditionHolds() {
        TestGame game = TestGame.start();
        // Boss at x 0.5 and enemy at x 4.5 are 4 blocks apart: less than 10, so the "near" and
        // negated "far" rules hold and the plain "far" rule does not.
        NpcEntity boss = CombatTickTest.npc(game, "golems", 0.5, 0.5, c -> advanced());
        NpcEntity enemy = CombatTickTest.npc(game, "creatures", 4.5, 0.5, CombatTickTest::unarmed);
        game.tick(20);
        assertSame(enemy, boss.combatTarget());
        // 14 is the starting 20 minus one slam of 6 within 20 ticks.
        assertEquals(14, enemy.getHealth(), 0.01, "slam (6) once; big (10) never");
        assertTrue(boss.combatController().advancedEngine().isInvulnerable(), "the negated far rule fired");
        game.stop();
    }

    @Test // F6: an advanced PROJECTILE attack hits for its own damage, not for the enrage multiplier
    void projectileAttackHitsForItsDamage() {
        TestGame game = TestGame.start();
        NpcCombatAttack shot = new NpcCombatAttack("shot", NpcCombatAttackKind.PROJECTILE, 3, 16, 20, "minecraft:arrow", false, false, 1, 0,
                List.of(), NpcCombatPlacement.atTarget());
        // Archer at x 0.5 and enemy at x 6.5 are 6 apart; 6 is not greater than 10, so the negated
        // rule holds and "shot" is used.
        NpcEntity archer = CombatTickTest.npc(game, "golems", 0.5, -6.5, c -> c.withCombatMode(NpcCombatMode.ADVANCED).withAdvanced(
                new NpcAdvancedCombat(true, 16, List.of(shot), List.of(rule(true, NpcCombatComparator.GREATER, NpcCombatActionType.USE_ATTACK, "shot")))));
        NpcEntity enemy = CombatTickTest.npc(game, "creatures", 6.5, -6.5, CombatTickTest::unarmed);
        game.tick(40);
        assertSame(enemy, archer.combatTarget());
        // 17 is 20 minus one arrow of 3 within 40 ticks.
        assertEquals(17, enemy.getHealth(), 0.01, "one arrow of 3");
        game.stop();
    }
}
