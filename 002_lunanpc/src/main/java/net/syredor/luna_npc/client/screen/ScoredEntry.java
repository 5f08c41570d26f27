package net.syredor.luna_npc.client.screen;

import net.syredor.luna_npc.client.widget.SimpleSelectionList;

/** A fuzzy-matched list row and its score, used to rank the picker's results. */
record ScoredEntry(SimpleSelectionList.Entry entry, int score) {}
