/*
 * Keeps a schedule of pending NPC respawns as server saved data, so entries are written with the
 * world and reloaded after a restart. `get` fetches the shared instance from the server's data
 * storage, creating an empty one or decoding the stored list. `schedule` appends entries, and
 * `pollDue` and `removeMatching` take them out. Each change that alters the list marks the data
 * dirty so the next save writes it, while `pending` only hands out a read-only snapshot.
 */
package net.syredor.luna_npc.spawn;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Pending NPC respawn schedule, persisted as SavedData so it survives restarts.
 */
public final class NpcRespawnManager extends SavedData {

    /**
     * @param suppressed flag stored with the entry; defaults to false when absent from saved data.
     */
    public record Pending(long lunaId, String dimension, BlockPos pos, long dueTick, boolean suppressed) {
        /**
         * The `suppressed` key is optional, so stored entries without it still decode, with false.
         */
        public static final Codec<Pending> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.LONG.fieldOf("luna_id").forGetter(Pending::lunaId),
                Codec.STRING.fieldOf("dimension").forGetter(Pending::dimension),
                BlockPos.CODEC.fieldOf("pos").forGetter(Pending::pos),
                Codec.LONG.fieldOf("due_tick").forGetter(Pending::dueTick),
                Codec.BOOL.optionalFieldOf("suppressed", false).forGetter(Pending::suppressed)
        ).apply(instance, Pending::new));
    }

    /**
     * A save with no `pending` key decodes as an empty schedule.
     */
    private static final Codec<NpcRespawnManager> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Pending.CODEC.listOf().optionalFieldOf("pending", List.of()).forGetter(m -> m.pending)
    ).apply(instance, NpcRespawnManager::new));

    private static final SavedDataType<NpcRespawnManager> TYPE =
            new SavedDataType<>(
                    Identifier.fromNamespaceAndPath("luna_npc", "respawns"),
                    NpcRespawnManager::new,
                    CODEC,
                    DataFixTypes.SAVED_DATA_COMMAND_STORAGE
            );

    private final List<Pending> pending;

    private NpcRespawnManager() {
        this.pending = new ArrayList<>();
    }

    private NpcRespawnManager(List<Pending> stored) {
        // Copying into an `ArrayList` keeps the list mutable whatever list type the codec
        // supplies, since `schedule`, `pollDue` and `removeMatching` all change it.
        this.pending = new ArrayList<>(stored);
    }

    public static NpcRespawnManager get(MinecraftServer server) {
        // Returns the cached instance if present; otherwise it is loaded through `CODEC` or built
        // empty.
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public void schedule(long lunaId, String dimension, BlockPos pos, long dueTick, boolean suppressed) {
        this.pending.add(new Pending(lunaId, dimension, pos, dueTick, suppressed));
        // Without `setDirty` the new entry would not be written on the next save.
        this.setDirty();
    }

    /** Removes and returns all entries with {@code dueTick <= now}. */
    public List<Pending> pollDue(long now) {
        List<Pending> due = new ArrayList<>();
        Iterator<Pending> it = this.pending.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            // The check is inclusive: an entry due at tick 100 is returned when `now` is 100.
            // Removing through the iterator keeps the loop valid while the list shrinks.
            if (p.dueTick() <= now) {
                due.add(p);
                it.remove();
            }
        }
        if (!due.isEmpty()) this.setDirty();
        return due;
    }

    public int removeMatching(long lunaId, String dimension, BlockPos pos) {
        int before = this.pending.size();
        // Every entry matching all three fields is dropped, duplicates included, so two identical
        // entries give a count of 2.
        this.pending.removeIf(p -> p.lunaId() == lunaId && p.dimension().equals(dimension) && p.pos().equals(pos));
        int removed = before - this.pending.size();
        if (removed > 0) this.setDirty();
        return removed;
    }

    public List<Pending> pending() {
        return List.copyOf(this.pending);
    }
}
