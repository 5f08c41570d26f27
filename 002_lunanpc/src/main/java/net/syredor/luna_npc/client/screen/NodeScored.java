package net.syredor.luna_npc.client.screen;

import net.syredor.luna_npc.client.widget.SimpleSelectionList;

/** A node-list entry with its fuzzy-search score. */
record NodeScored(SimpleSelectionList.Entry entry, int score) {
}
