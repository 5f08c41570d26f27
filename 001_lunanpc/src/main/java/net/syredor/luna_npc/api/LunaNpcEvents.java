/*
 * Listeners are kept in one static registry per event kind. Each on... method appends a listener
 * to its CopyOnWriteArrayList. Each fire... method walks that list in registration order and calls
 * every listener synchronously on the caller's thread. Because iteration runs over a snapshot, a
 * listener added during dispatch misses the event in progress. An exception thrown by one listener
 * propagates out of the fire call and skips the listeners after it. The class has no method to
 * remove a listener.
 */
package net.syredor.luna_npc.api;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.syredor.luna_npc.entity.NpcEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Opt-in events fired by Luna's runtime. None of these are cancellable —
 * they are one-way notifications.
 */
public final class LunaNpcEvents {
    /**
     * Copy-on-write lists let registration happen from any thread while a dispatch loop is
     * iterating, at the cost of copying the array on each add.
     */
    private static final List<SpawnListener> SPAWN = new CopyOnWriteArrayList<>();
    private static final List<DeathListener> DEATH = new CopyOnWriteArrayList<>();
    private static final List<TargetListener> TARGET = new CopyOnWriteArrayList<>();
    private static final List<AllianceListener> ALLIANCE = new CopyOnWriteArrayList<>();
    private static final List<DialogActionListener> DIALOG_ACTION = new CopyOnWriteArrayList<>();
    private static final List<CombatEventListener> COMBAT_EVENT = new CopyOnWriteArrayList<>();
    private static final List<PermissionListener> PERMISSION = new CopyOnWriteArrayList<>();
    /**
     * Fired when a stick's permissions change.
     */
    @FunctionalInterface
    public interface PermissionListener {
        void onPermissionChanged(LunaStick stick);
    }

    /**
     * Fired when an NPC spawns.
     */
    @FunctionalInterface
    public interface SpawnListener {
        void onSpawn(NpcInstance npc);
    }
    /**
     * Fired when an NPC dies.
     */
    @FunctionalInterface
    public interface DeathListener {
        void onDeath(NpcInstance npc, DamageSource cause);
    }
    /**
     * Fired only when an NPC's target actually changes.
     */
    @FunctionalInterface
    public interface TargetListener {
        void onTargetChanged(NpcInstance npc, LivingEntity previous, LivingEntity current);
    }
    @FunctionalInterface
    public interface AllianceListener {
        /** Fired after an alliance changes. */
        void onAllianceChanged(String allianceId);
    }
    /**
     * Fired when a player triggers an NPC dialog action.
     */
    @FunctionalInterface
    public interface DialogActionListener {
        void onDialogAction(NpcInstance npc, ServerPlayer player, NpcDialogAction action);
    }

    /**
     * Fired for a tagged NPC combat event.
     */
    @FunctionalInterface
    public interface CombatEventListener {
        void onCombatEvent(NpcInstance npc, String eventTag, LivingEntity target);
    }

    @FunctionalInterface
    public interface PatrolPointListener {
        /** Fired when a patrolling NPC reaches a point of its route. */
        void onPatrolPointReached(NpcInstance npc, String routeId, int pointIndex);
    }

    @FunctionalInterface
    public interface BodyguardLockListener {
        /** Fired when a bodyguard NPC is locked to its protectee. */
        void onBodyguardLocked(NpcInstance npc, LivingEntity protectee, boolean hired);
    }

    @FunctionalInterface
    public interface BodyguardReleaseListener {
        /** Fired when a bodyguard NPC's protection ends, with the reason. */
        void onBodyguardReleased(NpcInstance npc, UUID protectee, NpcBodyguardRelease reason);
    }

    /**
     * These three lists follow the same copy-on-write and registration-order rules as the lists
     * above.
     */
    private static final List<PatrolPointListener> PATROL_POINT = new CopyOnWriteArrayList<>();
    private static final List<BodyguardLockListener> BODYGUARD_LOCKED = new CopyOnWriteArrayList<>();
    private static final List<BodyguardReleaseListener> BODYGUARD_RELEASED = new CopyOnWriteArrayList<>();

    private LunaNpcEvents() {}

    /**
     * Nothing here rejects duplicates or null. Registering the same listener twice makes it run
     * twice per event. A null entry is stored and would throw a NullPointerException when its
     * event fires.
     */
    public static void onNpcSpawn(SpawnListener listener) { SPAWN.add(listener); }
    public static void onNpcDeath(DeathListener listener) { DEATH.add(listener); }
    public static void onNpcTargetChanged(TargetListener listener) { TARGET.add(listener); }
    public static void onAllianceChanged(AllianceListener listener) { ALLIANCE.add(listener); }
    public static void onDialogAction(DialogActionListener listener) { DIALOG_ACTION.add(listener); }
    public static void onCombatEvent(CombatEventListener listener) { COMBAT_EVENT.add(listener); }
    public static void onPermissionChanged(PermissionListener listener) { PERMISSION.add(listener); }
    public static void onPatrolPointReached(PatrolPointListener listener) { PATROL_POINT.add(listener); }
    public static void onBodyguardLocked(BodyguardLockListener listener) { BODYGUARD_LOCKED.add(listener); }
    public static void onBodyguardReleased(BodyguardReleaseListener listener) { BODYGUARD_RELEASED.add(listener); }

    /** Internal notification; dispatches to the registered listeners. */
    public static void firePatrolPointReached(net.syredor.luna_npc.entity.NpcEntity npc, String routeId, int point) {
        // The NpcEntity is passed where an NpcInstance is expected, and the route id and point
        // index are forwarded unchanged.
        for (PatrolPointListener listener : PATROL_POINT) listener.onPatrolPointReached(npc, routeId, point);
    }

    /** Internal notification; dispatches to the registered listeners. */
    public static void fireBodyguardLocked(net.syredor.luna_npc.entity.NpcEntity npc, LivingEntity protectee, boolean hired) {
        // hired is forwarded as given, so listeners can tell a hired lock from any other lock.
        for (BodyguardLockListener listener : BODYGUARD_LOCKED) listener.onBodyguardLocked(npc, protectee, hired);
    }

    /** Internal notification; dispatches to the registered listeners. */
    public static void fireBodyguardReleased(net.syredor.luna_npc.entity.NpcEntity npc, UUID protectee, NpcBodyguardRelease reason) {
        // Only the protectee's UUID is passed, not the entity, so listeners get an id even when
        // the protectee is no longer loaded.
        for (BodyguardReleaseListener listener : BODYGUARD_RELEASED) listener.onBodyguardReleased(npc, protectee, reason);
    }

    // Internal dispatch hooks used by Luna NPCs.
    public static void fireSpawn(net.syredor.luna_npc.entity.NpcEntity npc) { for (var l : SPAWN) l.onSpawn(npc); }
    public static void fireDeath(net.syredor.luna_npc.entity.NpcEntity npc, DamageSource cause) { for (var l : DEATH) l.onDeath(npc, cause); }
    public static void fireTargetChanged(net.syredor.luna_npc.entity.NpcEntity npc, LivingEntity previous, LivingEntity current) {
        // The check is by reference, not equals. A change from null to an entity fires, but a call
        // with the same object twice, or with null twice, does not.
        if (previous != current) for (var l : TARGET) l.onTargetChanged(npc, previous, current);
    }
    public static void fireAllianceChanged(String id) { for (var l : ALLIANCE) l.onAllianceChanged(id); }
    /**
     * This method takes an NpcInstance rather than an NpcEntity, unlike most fire methods here.
     */
    public static void fireDialogAction(NpcInstance npc, ServerPlayer player, NpcDialogAction action) {
        for (var listener : DIALOG_ACTION) listener.onDialogAction(npc, player, action);
    }
    public static void fireCombatEvent(net.syredor.luna_npc.entity.NpcEntity npc, String tag, LivingEntity target) {
        for (var listener : COMBAT_EVENT) listener.onCombatEvent(npc, tag, target);
    }
    /**
     * Only the stick is passed, not which player's permission changed.
     */
    public static void firePermissionChanged(LunaStick stick) { for (var listener : PERMISSION) listener.onPermissionChanged(stick); }
}
