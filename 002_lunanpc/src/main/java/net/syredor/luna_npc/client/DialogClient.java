package net.syredor.luna_npc.client;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.syredor.luna_npc.client.screen.DialogScreen;
import net.syredor.luna_npc.network.DialogClosePayload;
import net.syredor.luna_npc.network.DialogOpenPayload;
import net.minecraft.client.gui.screens.Screen;

/** Client handling for the NPC dialog screen. */
public final class DialogClient {
    private DialogClient() {}

    /** Open the dialog screen, or refresh it in place if it is already open for this NPC. */
    public static void handleOpen(DialogOpenPayload payload, ClientPlayNetworking.Context context) {
        // Queued on the client so the screen check and the swap happen on its thread.
        context.client().execute(() -> {
            Screen current = context.client().gui.screen();
            // Same NPC: refresh in place. Any other open screen, including a dialog for a
            // different NPC, is replaced.
            if (current instanceof DialogScreen screen && screen.lunaId() == payload.lunaId()) {
                screen.apply(payload);
            } else {
                context.client().setScreenAndShow(new DialogScreen(payload));
            }
        });
    }

    /** Close the dialog screen if it is open for this NPC. */
    public static void handleClose(DialogClosePayload payload, ClientPlayNetworking.Context context) {
        context.client().execute(() -> {
            Screen current = context.client().gui.screen();
            // A close for another NPC, or one arriving after the player left the dialog, is
            // ignored.
            if (current instanceof DialogScreen screen && screen.lunaId() == payload.lunaId()) {
                context.client().setScreenAndShow(null);
            }
        });
    }
}
