package net.syredor.luna_npc.api;

/**
 * One sanity warning about a NPC's or zone's settings. See {@link NpcWarnings}.
 */
public record NpcWarning(Id id, Severity severity, String message) {

    /** How seriously the entry is presented. */
    public enum Severity {
        /** Informational — the settings work. */
        NOTE,
        /** Likely unintended. */
        WARNING,
        /** Invalid settings. */
        ERROR
    }

    /**
     * Each detection in NpcWarnings reports at most one entry with its own Id. SETTINGS_INVALID is
     * the exception: it can appear once per failing settings block, and only the message tells
     * those entries apart. ZONE_FLAT_NO_SPAWNS comes only from the zone list.
     */
    public enum Id {
        /** Natural spawning and respawn both on — the population has no ceiling. */
        SPAWN_UNBOUNDED_POPULATION,
        /** Natural spawns set to persist — wild NPCs never despawn and pile up. */
        SPAWN_PERSISTENT_PILEUP,
        /** Negative knockback pulls targets toward the attacker. */
        NEGATIVE_KNOCKBACK,
        /** Ranged weapon with homing off — fast/dodging targets can be missed. */
        RANGED_WITHOUT_HOMING,
        /** Real gear stats are on and can override the combat values (NOTE). */
        GEAR_OVERRIDES_COMBAT,
        /** Farming job assigned while natural spawning is on. */
        JOB_FARMING_NATURAL_SPAWN,
        /** The range switch can select a range whose attack is off. */
        RANGE_SWITCH_MISSING_ATTACK,
        /** Ranged fire rate faster than the bow/crossbow draw (NOTE). */
        RANGED_DRAW_HELD,
        /** Advanced combat on but no rules — the NPC will just stand there. */
        ADVANCED_NO_RULES,
        /** An advanced rule uses an attack that isn't in the attack library. */
        ADVANCED_MISSING_ATTACK,
        /** Zone with min Y == max Y and ignore-height off — spawns nothing. */
        ZONE_FLAT_NO_SPAWNS,
        /** One or more of the NPC's settings blocks is out of range and will be rejected. */
        SETTINGS_INVALID
    }
}
