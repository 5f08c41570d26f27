/*
 * Tests NPC combat by spawning NPCs with given alliances and combat settings in TestGame's level,
 * ticking the game, and checking targets, health and damage sources. A static listener records the
 * source of every damage dealt after it is applied into HITS, which tests clear before they look
 * at it. Each test gets its own TestGame in a field, stopped after the test; the static helpers
 * npc, unarmed and react are shared with AdvancedCombatTest. Positions are chosen so distances
 * decide the expected result, and each test's numbers follow from them.
 */
package net.syredor.luna_npc.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.syredor.luna_npc.TestGame;
import net.syredor.luna_npc.api.AttackIntentResult;
import net.syredor.luna_npc.api.LunaNpcApi;
import net.syredor.luna_npc.api.NpcAttackRange;
import net.syredor.luna_npc.api.NpcAttackSettings;
import net.syredor.luna_npc.api.NpcCombatSettings;
import net.syredor.luna_npc.api.NpcDefinition;
import net.syredor.luna_npc.api.NpcEditAccess;
import net.syredor.luna_npc.api.NpcRangeComparator;
import net.syredor.luna_npc.api.NpcRangeMetric;
import net.syredor.luna_npc.api.NpcRangeRule;
import net.syredor.luna_npc.api.NpcRangeSwitch;
import net.syredor.luna_npc.api.NpcReactionSettings;
import net.syredor.luna_npc.entity.NpcArrowEntity;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.entity.NpcProjectileEntity;
import net.syredor.luna_npc.npc.NpcManager;

/** F1-F5, F7 through the NPC's tick in TestGame's level: golems hunt creatures (built-in alliances). */
class CombatTickTest {
    /**
     * Shared by all tests and never cleared on its own, so a test clears it right before the ticks
     * it checks.
     */
    static final List<DamageSource> HITS = new ArrayList<>();
    static {
        // Registered once, when the class is loaded, so one listener serves all tests.
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, base, taken, blocked) -> HITS.add(source));
    }

    /**
     * JUnit makes a new instance per test method by default, so each test starts its own world,
     * stopped by stop below.
     */
    final TestGame game = TestGame.start();

    @AfterEach
    void stop() {
        game.stop();
    }

    /** Spawns an NPC of a new definition with this alliance and combat settings at (x, 64, z). */
    static NpcEntity npc(TestGame game, String alliance, double x, double z, UnaryOperator<NpcCombatSettings> combat) {
        // Each call makes a new shared-edit definition, so every NPC has its own settings.
        NpcDefinition def = NpcManager.get(game.server).create(NpcEditAccess.SHARED);
        def.setAllianceIds(List.of(alliance));
        // The operator gets the default settings to change, so callers state only what differs,
        // such as c -> c for defaults.
        def.setCombat(combat.apply(NpcCombatSettings.defaults()));
        // y 64 stands the NPC on the dirt floor at y 63; the block position containing the spawn
        // point is passed as well.
        return NpcEntity.spawn(game.server.overworld(), def, EntitySpawnReason.MOB_SUMMONED, x, 64, z, 0,
                BlockPos.containing(x, 64, z));
    }

    static NpcCombatSettings unarmed(NpcCombatSettings c) {
        // Turns off only melee and keeps every other setting; such NPCs serve as targets.
        return c.withMelee(c.melee().withEnabled(false));
    }

    /** Gives the NPC's definition this reaction mode and applies it to the NPC. */
    static void react(TestGame game, NpcEntity npc, String mode) {
        NpcDefinition def = NpcManager.get(game.server).byLunaId(npc.lunaId()).orElseThrow();
        // The reaction mode changes while the other trait settings stay as they were.
        def.setTraits(def.traits().withReaction(new NpcReactionSettings(mode, 15, 10)));
        // applyDefinition puts the changed definition onto the NPC already spawned.
        npc.applyDefinition(def);
    }

    static boolean isType(DamageSource source, String path) {
        // Matches a damage type in the luna_npc namespace by path, such as "npc_attack".
        return source.is(ResourceKey.<DamageType>create(Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath("luna_npc", path)));
    }

    @Test // F1 F3: the hunter picks the enemy over a nearer neutral and strikes it with luna_npc:npc_attack
    void hunterPicksTheEnemyAndStrikesIt() {
        // Neutral at x -1.5 is 2 blocks from the hunter, nearer than the enemy at x 3.5, 3 blocks
        // away, so only choosing by alliance picks the enemy.
        NpcEntity hunter = npc(game, "golems", 0.5, 0.5, c -> c.withMelee(NpcAttackSettings.melee(7, 3).withInterval(1)));
        NpcEntity neutral = npc(game, "neutral", -1.5, 0.5, CombatTickTest::unarmed);
        NpcEntity enemy = npc(game, "creatures", 3.5, 0.5, CombatTickTest::unarmed);
        HITS.clear();
        game.tick(40);
        assertSame(enemy, hunter.combatTarget());
        // Health lost must be a whole number of hits of 7: with 20 to start, 13 and 6 pass, and 20
        // fails.
        assertTrue(enemy.getHealth() < 20 && (20 - enemy.getHealth()) % 7 == 0, "hits of 7: " + enemy.getHealth());
        assertEquals(20, neutral.getHealth(), 0.01);
        assertTrue(HITS.stream().anyMatch(s -> s.getEntity() == hunter && isType(s, "npc_attack")), HITS.toString());
    }

    @Test // F1 rules: sight outscores a block of distance; a defensive NPC hunts nobody but takes on a mate's attacker
    void targetChoice() {
        var level = game.server.overworld();
        // A two-high dirt wall at x 2 stands between the hunter at x 0.5 and the hidden NPC at x
        // 3.5.
        for (int y = 64; y <= 65; y++) level.setBlockAndUpdate(new BlockPos(2, y, 0), net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState());
        NpcEntity hunter = npc(game, "golems", 0.5, 0.5, c -> c);
        NpcEntity hidden = npc(game, "creatures", 3.5, 0.5, CombatTickTest::unarmed);
        NpcEntity seen = npc(game, "creatures", 0.5, 4.5, CombatTickTest::unarmed);
        game.tick(11);
        assertSame(seen, hunter.combatTarget(), "hidden at 3 blocks scores 32, seen at 4 scores 37");
        // Discarded so the seen creature is the only enemy left for the guard to meet.
        hunter.discard();
        hidden.discard();
        // Guard at z -6.5 and seen at z 4.5 are 11 blocks apart; the mate at z -10.5 is 4 blocks
        // from the guard.
        NpcEntity guard = npc(game, "golems", 0.5, -6.5, c -> c);
        react(game, guard, NpcReactionSettings.DEFENSIVE);
        NpcEntity mate = npc(game, "villagers", 0.5, -10.5, CombatTickTest::unarmed);
        game.tick(20);
        assertNull(guard.combatTarget(), "defensive: the enemy in range is left alone");
        // The hit counts as an NPC attack from seen, so seen becomes the mate's attacker.
        mate.hurtServer(level, NpcDamageSources.npcAttack(level, seen), 1);
        game.tick(11);
        assertSame(seen, guard.combatTarget());
    }

    @Test // F2: a defensive NPC fights back at the player who hit it; a fearful one runs away
    void reactsToBeingHit() {
        NpcEntity defender = npc(game, "neutral", 2.5, 0.5, c -> c.withMelee(NpcAttackSettings.melee(3, 3)));
        NpcEntity coward = npc(game, "neutral", -2.5, 0.5, c -> c.withMelee(NpcAttackSettings.melee(3, 3)));
        react(game, defender, NpcReactionSettings.DEFENSIVE);
        react(game, coward, NpcReactionSettings.FEARFUL);
        var level = game.server.overworld();
        // Both are hit by the player for 1, which is what their reactions answer.
        defender.hurtServer(level, level.damageSources().mobAttack(game.player), 1);
        coward.hurtServer(level, level.damageSources().mobAttack(game.player), 1);
        // Taken after the hit and before any tick, so the check below measures only the fleeing.
        double before = coward.distanceTo(game.player);
        game.tick(60);
        assertSame(game.player, defender.combatTarget());
        assertTrue(game.player.getHealth() < 20, "the defender struck back");
        assertTrue(coward.combatController().isFleeing());
        // The coward must end more than 2 blocks further from the player than it started.
        assertTrue(coward.distanceTo(game.player) > before + 2, before + " -> " + coward.distanceTo(game.player));
    }

    @Test // F2 rules: Resistance lowers what comes off the NPC's own health pool, not only its vanilla health
    void resistanceLowersTheOwnPool() {
        NpcEntity npc = npc(game, "neutral", 2.5, 0.5, CombatTickTest::unarmed);
        // Amplifier 1 is Resistance II, 40 percent less damage, for 200 ticks.
        npc.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 200, 1));
        var level = game.server.overworld();
        // 10 damage less 40 percent leaves 6 taken from the NPC's own pool.
        npc.hurtServer(level, level.damageSources().mobAttack(game.player), 10);
        assertEquals(npc.lunaMaxHealth() - 6, npc.lunaHealth(), 0.01);
    }

    @Test // F4: a ranged NPC fires arrows and thrown items that fly to the target and hit with luna_npc:npc_projectile
    void shooterHitsWithProjectiles() {
        // Targets 9 blocks away in x, within the range of 16, so both shooters fire.
        NpcEntity archer = npc(game, "golems", 0.5, -6.5, c -> unarmed(c).withRanged(NpcAttackSettings.ranged(4, 16)));
        NpcEntity thrower = npc(game, "golems", 0.5, 6.5, c -> unarmed(c).withRanged(NpcAttackSettings.ranged(4, 16))
                .withProjectile(c.projectile().withItem("minecraft:enchanted_book")));
        NpcEntity arrowTarget = npc(game, "creatures", 9.5, -6.5, CombatTickTest::unarmed);
        NpcEntity thrownTarget = npc(game, "creatures", 9.5, 6.5, CombatTickTest::unarmed);
        HITS.clear();
        boolean arrow = false, thrown = false;
        // Projectiles are checked after every tick, since one can land and disappear between
        // checks.
        for (int i = 0; i < 60; i++) {
            game.tick(1);
            for (var e : game.server.overworld().getAllEntities()) {
                arrow |= e instanceof NpcArrowEntity a && a.getOwner() == archer;
                thrown |= e instanceof NpcProjectileEntity p && p.getOwner() == thrower;
            }
        }
        assertTrue(arrow && thrown, "arrow " + arrow + ", thrown " + thrown);
        for (NpcEntity target : List.of(arrowTarget, thrownTarget)) {
            // Each target must have lost a whole number of hits of 4 from its 20.
            assertTrue(target.getHealth() < 20 && (20 - target.getHealth()) % 4 == 0, "hits of 4: " + target.getHealth());
        }
        // Every NPC here has melee off, so each recorded hit has to be a projectile hit.
        assertTrue(HITS.stream().allMatch(s -> isType(s, "npc_projectile")), HITS.toString());
    }

    @Test // F5: a distance rule switches to the long range; giving up drops an unreachable target for good
    void rangeSwitchAndGiveUp() {
        // Distance at least 4 asks for the long range; the OTHERWISE rule asks for close.
        NpcRangeSwitch rules = new NpcRangeSwitch(true, List.of(
                new NpcRangeRule(NpcRangeMetric.DISTANCE, NpcRangeComparator.AT_LEAST, 4, 8, NpcAttackRange.LONG),
                new NpcRangeRule(NpcRangeMetric.OTHERWISE, NpcRangeComparator.AT_MOST, 0, 8, NpcAttackRange.CLOSE)));
        // 9 blocks from the enemy at x 0.5, so the distance rule applies.
        NpcEntity both = npc(game, "golems", -8.5, 0.5, c -> c.withRanged(NpcAttackSettings.ranged(1, 16))
                .withDistancePreference(30).withRangeSwitch(rules));
        // Quitter at (12.5, 8.5) is about 14.4 blocks from the enemy; a second of giving up is 20
        // ticks.
        NpcEntity quitter = npc(game, "golems", 12.5, 8.5, c -> c.withGiveUpSeconds(1));
        NpcEntity enemy = npc(game, "creatures", 0.5, 0.5, CombatTickTest::unarmed);
        game.tick(12);
        assertSame(enemy, both.combatTarget());
        assertEquals(NpcAttackRange.LONG, both.activeAttackRange(), "distance >= 4 wants LONG although preference says close");
        assertSame(enemy, quitter.combatTarget());
        game.tick(40);
        assertNull(quitter.combatTarget(), "no hit for a second: gave up");
        // After another 40 ticks the dropped target must still be left alone.
        game.tick(40);
        assertNull(quitter.combatTarget(), "a given-up target is not picked again while still in sight");
    }

    @Test // F7: LunaNpcApi.requestAttack answers and engages through the combat path
    void requestAttack() {
        NpcEntity armed = npc(game, "neutral", 0.5, 3.5, c -> c);
        NpcEntity unarmed = npc(game, "neutral", 0.5, -3.5, CombatTickTest::unarmed);
        LivingEntity target = game.player;
        // The armed NPC has default melee, so its request is accepted and engages at once.
        assertEquals(AttackIntentResult.ACCEPTED, LunaNpcApi.requestAttack(armed, target));
        assertSame(target, armed.combatTarget());
        // With melee off the request is unsupported and no target is set.
        assertEquals(AttackIntentResult.UNSUPPORTED, LunaNpcApi.requestAttack(unarmed, target));
        assertNull(unarmed.combatTarget());
        // An NPC asked to attack itself gets an invalid target; a null target counts as removed.
        assertEquals(AttackIntentResult.INVALID_TARGET, LunaNpcApi.requestAttack(armed, armed));
        assertEquals(AttackIntentResult.TARGET_REMOVED, LunaNpcApi.requestAttack(armed, null));
        unarmed.discard();
        // After discard the NPC itself counts as removed.
        assertEquals(AttackIntentResult.SOURCE_REMOVED, LunaNpcApi.requestAttack(unarmed, target));
        // Clearing hostility toward the player also drops the player as the combat target.
        armed.setRelationHostile(game.player, false);
        assertNull(armed.combatTarget());
    }
}
