// Stand-in for the host's CommonComponents: written from luna_npc's calls, not the real class.
package net.minecraft.network.chat;

/** Shared button labels. */
public final class CommonComponents {
    public static final Component GUI_YES = Component.translatable("gui.yes");
    public static final Component GUI_NO = Component.translatable("gui.no");
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");
    public static final Component GUI_DONE = Component.translatable("gui.done");

    private CommonComponents() {
    }
}
