package net.syredor.luna_npc.combat.advanced;

import net.syredor.luna_npc.entity.NpcEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** The per-evaluation context handed to {@link PlacementResolver} and value expressions. */
final class CombatContext {
    /** The engine whose state conditions / values read. */
    final AdvancedCombatEngine engine;
    /** The NPC the engine drives. */
    final NpcEntity npc;
    /** The NPC's level. */
    final ServerLevel level;
    /** The primary target, possibly {@code null}. */
    final LivingEntity primaryTarget;

    /**
     * npc and level are read from the engine once, at construction; primaryTarget may be null, and
     * PlacementResolver receives it unchanged.
     */
    CombatContext(AdvancedCombatEngine engine, LivingEntity primaryTarget) {
        this.engine = engine;
        this.npc = engine.npc();
        this.level = engine.level();
        this.primaryTarget = primaryTarget;
    }
}
