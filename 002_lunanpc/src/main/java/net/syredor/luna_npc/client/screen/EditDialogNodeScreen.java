package net.syredor.luna_npc.client.screen;

import net.syredor.luna_npc.api.NpcDialogActionType;
import net.minecraft.network.chat.Component;

/**
 * Shared label helpers for the dialog editors.
 */
final class EditDialogNodeScreen {

    /**
     * There is no instance; it only holds static helpers.
     */
    private EditDialogNodeScreen() {}

    /** The translated label for an {@link NpcDialogActionType}. */
    static Component actionTypeLabel(NpcDialogActionType type) {
        // The key is built from the serialized name, so every action type needs a matching
        // translation key.
        return Component.translatable("gui.luna_npc.dialog.action.type." + type.getSerializedName());
    }
}
