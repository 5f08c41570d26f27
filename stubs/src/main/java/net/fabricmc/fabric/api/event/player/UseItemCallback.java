// Stand-in for Fabric API's UseItemCallback: written from luna_npc's calls, not the real interface.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A player uses the held item in the air; the first listener that does not PASS decides. */
@FunctionalInterface
public interface UseItemCallback {
    Event<UseItemCallback> EVENT = Event.create(UseItemCallback.class, listeners -> (player, level, hand) -> {
        for (UseItemCallback listener : listeners) {
            InteractionResult result = listener.interact(player, level, hand);
            if (result != InteractionResult.PASS) {
                return result;
            }
        }
        return InteractionResult.PASS;
    });

    InteractionResult interact(Player player, Level level, InteractionHand hand);
}
