/*
 * Carries one diagnostic about authored NPC settings: an Id naming the check, a Severity and a
 * message. The record adds no checks, so any component may be null.
 */
package net.syredor.luna_npc.api;

/**
 * Immutable authored-settings warning.
 *
 * <p>Warnings carry a stable identifier, a severity, and a human-readable message.
 */
public record NpcWarning(Id id, Severity severity, String message) {
    /**
     * Constants run from least to most severe, so comparing ordinals follows that rank.
     */
    public enum Severity {
        NOTE,
        WARNING,
        ERROR
    }

    /**
     * Each constant is a bare name with no data, so the message text comes entirely from whoever
     * builds the warning.
     */
    public enum Id {
        SPAWN_UNBOUNDED_POPULATION,
        SPAWN_PERSISTENT_PILEUP,
        NEGATIVE_KNOCKBACK,
        RANGED_WITHOUT_HOMING,
        GEAR_OVERRIDES_COMBAT,
        JOB_FARMING_NATURAL_SPAWN,
        RANGE_SWITCH_MISSING_ATTACK,
        RANGED_DRAW_HELD,
        ADVANCED_NO_RULES,
        ADVANCED_MISSING_ATTACK,
        AREA_TETHER_WITHOUT_NATURAL_SPAWN,
        AREA_COMBAT_TETHER,
        JOB_PATROL_NATURAL_SPAWN,
        JOB_PATROL_NO_ROUTE,
        JOB_BODYGUARD_NO_ATTACK,
        JOB_BODYGUARD_PROTECTS_NOBODY,
        JOB_BODYGUARD_RANGE_TOO_SHORT,
        JOB_BODYGUARD_TELEPORT_TOO_CLOSE,
        JOB_BODYGUARD_RETREAT_TOO_CLOSE,
        CHUNK_LOADER_NATURAL_SPAWN,
        ZONE_FLAT_NO_SPAWNS,
        SETTINGS_INVALID
    }
}
