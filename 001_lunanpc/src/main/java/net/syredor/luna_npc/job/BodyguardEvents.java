package net.syredor.luna_npc.job;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.syredor.luna_npc.LunaNpcChat;
import net.syredor.luna_npc.api.LunaNpcApi;
import net.syredor.luna_npc.api.NpcBodyguardHire;
import net.syredor.luna_npc.api.NpcBodyguardMode;
import net.syredor.luna_npc.api.NpcBodyguardRelease;
import net.syredor.luna_npc.api.NpcBodyguardSource;
import net.syredor.luna_npc.api.NpcDefinition;
import net.syredor.luna_npc.api.NpcJobType;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.network.BodyguardActionPayload;
import net.syredor.luna_npc.network.BodyguardMenuPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;

/**
 * Server-side bodyguard events.
 *
 * <p>Whenever a living entity is damaged by a living attacker, every tracked guard in the same
 * level is notified and its controller decides whether to react. Damage without a living
 * attacker (falls, starvation and the like) is ignored.
 *
 * <p>The hire screen is also handled here: it is opened by the server with an S→C packet,
 * and the player's choices come back as action packets.
 */
public final class BodyguardEvents {

    /** Squared distance within which menu actions are accepted (8 blocks). */
    private static final double MENU_REACH_SQ = 8.0 * 8.0;
    /** Distance from the player at which a given bodyguard is spawned. */
    private static final double GIVE_SPAWN_OFFSET = 1.5;

    /** The active guards — weak references, so unloaded NPC entities drop out on their own. */
    private static final java.util.Set<NpcEntity> ACTIVE = Collections.newSetFromMap(new WeakHashMap<>());

    private BodyguardEvents() {
    }

    /** Call from the mod init. */
    public static void register() {
        ServerLivingEntityEvents.AFTER_DAMAGE.register((victim, source, baseDamage, damageTaken, blocked) -> {
            // This runs for every damage event on the server, so it returns at once when no guards
            // are tracked.
            if (ACTIVE.isEmpty()) {
                return;
            }
            Entity attacker = source.getEntity();
            // Attackers that are not living entities are ignored, and so is self-inflicted damage.
            if (!(attacker instanceof LivingEntity living) || living == victim) {
                return;
            }
            // Iterates over a snapshot, because controller reactions may track or untrack guards,
            // and the weak set can lose entries at any time.
            for (NpcEntity guard : List.copyOf(ACTIVE)) {
                // A guard that is itself the victim, or that is in another level, is skipped.
                if (guard.isRemoved() || guard.level() != victim.level() || guard == victim) {
                    continue;
                }
                // Both callbacks run for every guard, protected-hurt before protected-attacked;
                // each controller decides whether either applies.
                guard.bodyguardController().onProtectedHurt(victim, living);
                guard.bodyguardController().onProtectedAttacked(living, victim);
            }
        });
        ServerPlayNetworking.registerGlobalReceiver(BodyguardActionPayload.TYPE, BodyguardEvents::handleAction);
    }

    /** Registers a guard. */
    static void track(NpcEntity guard) {
        // ACTIVE is a set, so tracking the same guard twice has no effect.
        ACTIVE.add(guard);
    }

    /** Stops tracking a guard. */
    public static void untrack(NpcEntity guard) {
        ACTIVE.remove(guard);
    }

    /**
     * Opens the hire screen to the player.
     *
     * @return {@code false} if the guard is not for hire and the interaction was not handled.
     */
    public static boolean openMenu(ServerPlayer player, NpcEntity guard) {
        NpcBodyguardController controller = guard.bodyguardController();
        NpcBodyguardHire hire = guard.jobSettings().bodyguard().hire();
        String guardName = guard.getName().getString();

        // The hirer gets the command menu with the remaining hire time.
        if (player.getUUID().equals(controller.hirer())) {
            ServerPlayNetworking.send(player, new BodyguardMenuPayload(
                    guard.getId(), guardName, true, List.of(), hire.hireSeconds(),
                    controller.remainingHireSeconds(), controller.mode()));
            return true;
        }

        // Guards that are not for hire open no menu.
        if (guard.jobSettings().bodyguard().source() != NpcBodyguardSource.HIRE) {
            // Returning false leaves the interaction unhandled, so other handling can take it.
            return false;
        }

        if (controller.isLocked()) {
            LunaNpcChat.send(player, Component.translatable(
                    "message.luna_npc.bodyguard_taken",
                    LunaNpcChat.highlight(guardName),
                    LunaNpcChat.highlight(controller.protecteeName())));
            return true;
        }

        // Non-hirers get the hire offer with its cost. Remaining time is -1 because nobody holds
        // the hire.
        ServerPlayNetworking.send(player, new BodyguardMenuPayload(
                guard.getId(), guardName, false, hire.cost(), hire.hireSeconds(), -1L,
                controller.mode()));
        return true;
    }

    private static void handleAction(BodyguardActionPayload payload, ServerPlayNetworking.Context ctx) {
        ServerPlayer player = ctx.player();
        // The entity id comes from the client. It is resolved only in the player's own level and
        // honoured only within 8 blocks (64 squared) of a bodyguard NPC.
        Entity entity = player.level().getEntity(payload.npcEntityId());
        if (!(entity instanceof NpcEntity guard)
                || guard.jobSettings().jobType() != NpcJobType.BODYGUARD
                || player.distanceToSqr(guard) > MENU_REACH_SQ) {
            return;
        }
        NpcBodyguardController controller = guard.bodyguardController();
        // Anyone in reach may send HIRE; hire() re-checks availability.
        if (payload.action() == BodyguardActionPayload.Action.HIRE) {
            hire(player, guard);
            return;
        }
        // Orders are only accepted from the hirer.
        if (!player.getUUID().equals(controller.hirer())) {
            return;
        }
        switch (payload.action()) {
            case FOLLOW -> controller.order(NpcBodyguardMode.FOLLOW);
            case STAY -> controller.order(NpcBodyguardMode.STAY);
            case HOME -> controller.order(NpcBodyguardMode.HOME);
            case DISMISS -> controller.release(NpcBodyguardRelease.DISMISSED);
            default -> {
            }
        }
    }

    private static void hire(ServerPlayer player, NpcEntity guard) {
        NpcBodyguardHire hire = guard.jobSettings().bodyguard().hire();
        if (guard.jobSettings().bodyguard().source() != NpcBodyguardSource.HIRE
                || guard.bodyguardController().isLocked()) {
            // The guard may have been taken while the screen was open.
            return;
        }
        // Checking the whole cost first means nothing is taken when the player can pay only part
        // of it.
        if (!PlayerItems.hasAll(player, hire.cost())) {
            LunaNpcChat.send(player, Component.translatable("message.luna_npc.bodyguard_cant_afford"));
            return;
        }
        // Take the payment before hiring.
        PlayerItems.take(player, hire.cost());
        guard.bodyguardController().hire(player.getUUID(), player.getGameProfile().name(), -1);
        LunaNpcChat.send(player, Component.translatable(
                "message.luna_npc.bodyguard_hired",
                LunaNpcChat.highlight(guard.getName().getString())));
    }

    /**
     * The loaded guards currently hired by the given player.
     */
    public static List<NpcEntity> guardsHiredBy(java.util.UUID hirer) {
        List<NpcEntity> guards = new ArrayList<>();
        // Returns a new list, so callers can order or release guards, which may change ACTIVE,
        // while looping over the result.
        for (NpcEntity guard : ACTIVE) {
            if (!guard.isRemoved() && hirer.equals(guard.bodyguardController().hirer())) {
                guards.add(guard);
            }
        }
        return guards;
    }

    /**
     * Spawns the NPC with the given id beside the player and, if it is a bodyguard, hires it
     * for that player without any cost.
     *
     * @param hireSeconds {@code -1} for an unlimited hire.
     * @return the spawned guard, or {@code null} if the NPC is unknown or could not be spawned.
     */
    public static NpcEntity giveBodyguard(MinecraftServer server, ServerPlayer player, long lunaId, int hireSeconds) {
        // An unknown id returns null without spawning anything.
        NpcDefinition def = LunaNpcApi.npcs(server).byLunaId(lunaId).orElse(null);
        if (def == null || !(player.level() instanceof ServerLevel level)) {
            return null;
        }
        // Minecraft yaw 0 faces +Z. Adding 90 degrees turns the offset (cos, sin) into the facing
        // direction. For example, yaw 0 gives angle 90°, so dx = 0 and dz = 1.5: the guard appears
        // 1.5 blocks in front of the player.
        double angle = Math.toRadians(player.getYRot() + 90.0f);
        double sx = player.getX() + Math.cos(angle) * GIVE_SPAWN_OFFSET;
        double sz = player.getZ() + Math.sin(angle) * GIVE_SPAWN_OFFSET;
        // The guard faces the same way as the player. Its home block is the block containing the
        // spawn point.
        NpcEntity guard = NpcEntity.spawn(level, def, EntitySpawnReason.MOB_SUMMONED,
                sx, player.getY(), sz, player.getYRot(), BlockPos.containing(sx, player.getY(), sz));
        // An NPC that is not a bodyguard is still spawned and returned, just without a hire.
        if (guard != null && def.jobs().jobType() == NpcJobType.BODYGUARD) {
            guard.bodyguardController().hire(player.getUUID(), player.getGameProfile().name(), hireSeconds);
        }
        return guard;
    }
}
