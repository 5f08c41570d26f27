// Stand-in for the host's ServerChunkCache: written from luna_npc's calls, not the real class.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

/** Keeps the chunk tickets asked for; the stand-in loads every chunk anyway. */
public class ServerChunkCache {
    private final List<Ticket> tickets = new ArrayList<>();

    /** One ticket: its type, the chunk and the radius around it. */
    public record Ticket(TicketType type, ChunkPos pos, int radius) {
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.add(new Ticket(type, pos, radius));
    }

    public List<Ticket> tickets() {
        return Collections.unmodifiableList(tickets);
    }
}
