package net.syredor.luna_npc.api;

/**
 * The reason an NPC's bodyguard relationship ended.
 */
public enum NpcBodyguardRelease {
    /**
     * Reported to BodyguardReleaseListener together with the protectee's UUID.
     */
    DISMISSED,
    EXPIRED,
    DIED,
    GONE,
    OUT_OF_RANGE,
    REPLACED
}
