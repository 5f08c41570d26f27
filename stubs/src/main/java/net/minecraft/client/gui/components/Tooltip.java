// Stand-in for the host's Tooltip: written from luna_npc's calls, not the real class.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** The text shown when hovering a widget. */
public final class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }

    public Component message() {
        return message;
    }
}
