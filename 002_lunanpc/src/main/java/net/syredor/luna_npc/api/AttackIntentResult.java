/*
 * Outcomes reported by LunaNpcApi.requestAttack for an attack request.
 */
package net.syredor.luna_npc.api;

public enum AttackIntentResult {
    ACCEPTED,
    UNSUPPORTED,
    INVALID_TARGET,
    SOURCE_REMOVED,
    TARGET_REMOVED
}
