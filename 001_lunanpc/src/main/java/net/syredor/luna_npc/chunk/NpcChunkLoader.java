package net.syredor.luna_npc.chunk;

import net.syredor.luna_npc.entity.NpcEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/**
 * Keeps the chunks around an NPC loaded with a ticket anchored to its own chunk,
 * renewed periodically, and can also ticket its destination chunk while the
 * NPC's chunk-loader setting is on.
 */
public final class NpcChunkLoader {
    private static final int TICKET_RADIUS = 3;
    private static final int DESTINATION_RADIUS = 1;
    private static final long TICKET_TIMEOUT_TICKS = 200L;
    private static final int RENEW_INTERVAL_TICKS = 40;

    public static final TicketType NPC_TICKET = Registry.register(
            BuiltInRegistries.TICKET_TYPE,
            Identifier.fromNamespaceAndPath("luna_npc", "npc_chunk_loader"),
            new TicketType(TICKET_TIMEOUT_TICKS, 15)
    );

    private final NpcEntity entity;
    /**
     * Long.MIN_VALUE means no chunk is ticketed yet, so the next enabled tick always adds a
     * ticket.
     */
    private long ticketedChunk = Long.MIN_VALUE;
    private int renewCooldown;

    public NpcChunkLoader(NpcEntity entity) {
        this.entity = entity;
    }

    /** Forces static registration of the ticket type. */
    public static void initialize() {
    }

    public void tick(ServerLevel level) {
        if (!entity.traitsSettings().chunkLoader()) {
            // Clearing the marker makes re-enabling add a ticket on the very first tick. The
            // existing ticket is not removed here; it is just no longer renewed.
            ticketedChunk = Long.MIN_VALUE;
            return;
        }
        ChunkPos chunk = entity.chunkPosition();
        // The cooldown only counts down while the NPC stays in one chunk. Entering a new chunk
        // re-tickets at once. Otherwise it renews every 40 ticks, five times inside the 200-tick
        // timeout.
        if (chunk.pack() == ticketedChunk && --renewCooldown > 0) {
            return;
        }
        level.getChunkSource().addTicketWithRadius(NPC_TICKET, chunk, TICKET_RADIUS);
        ticketedChunk = chunk.pack();
        renewCooldown = RENEW_INTERVAL_TICKS;
    }

    /** Also keeps the destination chunk loaded while the chunk-loader setting is on. */
    public void keepDestinationLoaded(ServerLevel level, BlockPos destination) {
        if (entity.traitsSettings().chunkLoader()) {
            // Not tracked or renewed here, so each call adds its own ticket.
            level.getChunkSource().addTicketWithRadius(NPC_TICKET, ChunkPos.containing(destination), DESTINATION_RADIUS);
        }
    }
}
