package net.syredor.luna_npc.client.screen;

/** A ranked effect-picker entry. */
record EffectScore(EffectPickerScreen.EffectEntry entry, int score) {
}
