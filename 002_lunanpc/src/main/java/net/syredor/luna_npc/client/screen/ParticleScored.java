package net.syredor.luna_npc.client.screen;

import net.syredor.luna_npc.client.widget.SimpleSelectionList;

/** A particle-list entry with its fuzzy-search score. */
record ParticleScored(SimpleSelectionList.Entry entry, int score) {
}
