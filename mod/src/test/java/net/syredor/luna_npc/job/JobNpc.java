/*
 * Test helper shared by the job tests. spawn creates a definition through the public API with
 * SHARED edit access, decodes the job settings from JSON with NpcJobSettings.CODEC, and spawns the
 * entity in the overworld near the player; count adds up how many of one item the player holds.
 */
package net.syredor.luna_npc.job;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.syredor.luna_npc.TestGame;
import net.syredor.luna_npc.api.LunaNpcApi;
import net.syredor.luna_npc.api.NpcDefinition;
import net.syredor.luna_npc.api.NpcEditAccess;
import net.syredor.luna_npc.api.NpcJobSettings;
import net.syredor.luna_npc.entity.NpcEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Test setup: an NPC named Mira two blocks from the player, its job settings written as (lenient) JSON. */
final class JobNpc {
    private JobNpc() {
    }

    static NpcEntity spawn(TestGame game, String jobsJson) {
        // The name given here is the one that appears in the chat lines the tests compare against.
        NpcDefinition definition = LunaNpcApi.npcs(game.server).create("Mira", NpcEditAccess.SHARED);
        // getOrThrow makes a job JSON that fails to decode throw right away, failing the test at
        // setup rather than later.
        definition.setJobs(NpcJobSettings.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(jobsJson)).getOrThrow());
        // The NPC stands at x 2.5, y 64, z 0.5, which is inside the boxes the tests use to look
        // for dropped items.
        return NpcEntity.spawn(game.server.overworld(), definition, EntitySpawnReason.MOB_SUMMONED,
                2.5, 64, 0.5, 0, new BlockPos(2, 64, 0));
    }

    /** How many of the item the player carries. */
    static int count(TestGame game, Item item) {
        int total = 0;
        // Walks every slot the inventory reports, so the total includes items outside the main
        // rows as well.
        for (int slot = 0; slot < game.player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = game.player.getInventory().getItem(slot);
            // Stacks of any other item add 0.
            total += stack.is(item) ? stack.getCount() : 0;
        }
        return total;
    }
}
