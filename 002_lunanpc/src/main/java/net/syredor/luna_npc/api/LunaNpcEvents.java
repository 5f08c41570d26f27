/*
 * Keeps one static listener list per event kind. Each on* method appends a listener, and each
 * fire* method walks its list and calls every listener synchronously on the caller's thread.
 * CopyOnWriteArrayList lets a listener register another listener during a fire without a
 * ConcurrentModificationException. The new listener is not called in that same fire, because
 * iteration runs over a snapshot. Registration is append-only: nothing here removes a listener. An
 * exception thrown by a listener propagates to the firing code and skips the listeners after it.
 */
package net.syredor.luna_npc.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.syredor.luna_npc.entity.NpcEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Public event hooks. Listeners are called in registration order on the firing thread. */
public final class LunaNpcEvents {
    private static final List<SpawnListener> SPAWN = new CopyOnWriteArrayList<>();
    private static final List<DeathListener> DEATH = new CopyOnWriteArrayList<>();
    private static final List<TargetListener> TARGET = new CopyOnWriteArrayList<>();
    private static final List<AllianceListener> ALLIANCE = new CopyOnWriteArrayList<>();
    private static final List<DialogActionListener> DIALOG_ACTION = new CopyOnWriteArrayList<>();
    private static final List<CombatEventListener> COMBAT_EVENT = new CopyOnWriteArrayList<>();
    private static final List<PermissionListener> PERMISSION = new CopyOnWriteArrayList<>();

    private LunaNpcEvents() {}

    /**
     * Uses plain list append, so registering the same listener twice makes it run twice for each
     * event.
     */
    public static void onNpcSpawn(SpawnListener listener) {
        SPAWN.add(listener);
    }
    public static void onNpcDeath(DeathListener listener) {
        DEATH.add(listener);
    }
    public static void onNpcTargetChanged(TargetListener listener) {
        TARGET.add(listener);
    }
    public static void onAllianceChanged(AllianceListener listener) {
        ALLIANCE.add(listener);
    }
    public static void onDialogAction(DialogActionListener listener) {
        DIALOG_ACTION.add(listener);
    }
    public static void onCombatEvent(CombatEventListener listener) {
        COMBAT_EVENT.add(listener);
    }
    public static void onPermissionChanged(PermissionListener listener) {
        PERMISSION.add(listener);
    }

    /** A combat tag was signaled for an NPC and its target. */
    @FunctionalInterface public interface CombatEventListener {
        void onCombatEvent(NpcInstance npc, String tag, LivingEntity target);
    }
    /** A permission-stick's access data changed. */
    @FunctionalInterface public interface PermissionListener {
        void onPermissionChanged(LunaStick stick);
    }

    /** A custom dialog action fired for a player. */
    @FunctionalInterface public interface DialogActionListener {
        void onDialogAction(NpcInstance npc, ServerPlayer player, NpcDialogAction action);
    }

    /** An alliance changed. */
    @FunctionalInterface public interface AllianceListener {
        void onAllianceChanged(String allianceId);
    }

    /**
     * Takes the concrete NpcEntity, which listeners receive typed as NpcInstance. fireDialogAction
     * accepts any NpcInstance instead.
     */
    public static void fireCombatEvent(NpcEntity npc, String tag, LivingEntity target) {
        for (CombatEventListener listener : COMBAT_EVENT) listener.onCombatEvent(npc, tag, target);
    }
    public static void firePermissionChanged(LunaStick stick) {
        for (PermissionListener listener : PERMISSION) listener.onPermissionChanged(stick);
    }

    public static void fireDialogAction(NpcInstance npc, ServerPlayer player, NpcDialogAction action) {
        for (DialogActionListener listener : DIALOG_ACTION) listener.onDialogAction(npc, player, action);
    }

    @FunctionalInterface public interface SpawnListener { void onSpawn(NpcInstance npc); }
    @FunctionalInterface public interface DeathListener { void onDeath(NpcInstance npc, DamageSource source); }
    @FunctionalInterface public interface TargetListener {
        void onTargetChanged(NpcInstance npc, LivingEntity previous, LivingEntity current);
    }

    public static void fireSpawn(NpcEntity npc) {
        for (SpawnListener listener : SPAWN) listener.onSpawn(npc);
    }

    /**
     * The damage source is passed through unchanged, so listeners see whatever the caller supplied
     * for the death.
     */
    public static void fireDeath(NpcEntity npc, DamageSource source) {
        for (DeathListener listener : DEATH) listener.onDeath(npc, source);
    }

    public static void fireTargetChanged(NpcEntity npc, LivingEntity previous, LivingEntity current) {
        // Compares by reference, so setting the same target again, or going from null to null,
        // notifies nobody. Any real change, including to or from null, fires exactly once.
        if (previous == current) return;
        for (TargetListener listener : TARGET) listener.onTargetChanged(npc, previous, current);
    }

    /**
     * Carries only the alliance id, so listeners that need the changed data must look it up
     * themselves.
     */
    public static void fireAllianceChanged(String allianceId) {
        for (AllianceListener listener : ALLIANCE) listener.onAllianceChanged(allianceId);
    }
}
