package net.syredor.luna_npc.job;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.syredor.luna_npc.api.NpcStockScope;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Server-wide tracker for per-trade stock limits (rolling restock windows).
 * <p>
 * The map is keyed by scope: per-player+NPC, per-NPC, or per-world-subType.
 * Each entry tracks how many times the trade was used and the tick-time at
 * which the window restarts.
 */
public final class JobStockManager extends SavedData {

    /**
     * Entries are saved as a flat list. Each carries its own key, so the map is rebuilt from that
     * key on load.
     */
    private static final Codec<JobStockManager> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            StockEntry.CODEC.listOf().optionalFieldOf("entries", List.of())
                    .forGetter(m -> List.copyOf(m.entries.values()))
    ).apply(inst, JobStockManager::new));

    private static final SavedDataType<JobStockManager> TYPE = new SavedDataType<JobStockManager>(
            Identifier.fromNamespaceAndPath("luna_npc", "job_stock"),
            JobStockManager::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    // key → entry
    private final Map<String, StockEntry> entries = new LinkedHashMap<>();

    private JobStockManager() {}

    private JobStockManager(List<StockEntry> stored) {
        // A key that appears twice in the saved list keeps the last entry.
        for (StockEntry e : stored) entries.put(e.key(), e);
    }

    public static JobStockManager get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Build the stock key for one trade given scope and context.
     *
     * @param scope   restock policy
     * @param player  the player's UUID (for {@link NpcStockScope#PER_PLAYER})
     * @param npc     the NPC UUID
     * @param lunaId  the NPC's luna id (for {@link NpcStockScope#PER_WORLD})
     * @param subType the sub-type index
     * @param tradeIndex index within the sub-type's trade list
     */
    public static String key(NpcStockScope scope, UUID player, UUID npc, long lunaId,
                             int subType, int tradeIndex) {
        return switch (scope) {
            // PER_PLAYER and PER_NPC keys ignore subType, so the same trade index in different
            // sub-types shares one count. PER_WORLD keys ignore both the NPC UUID and the player.
            case PER_PLAYER -> "p:" + player + ":" + npc + ":" + tradeIndex;
            case PER_NPC    -> "n:" + npc + ":" + tradeIndex;
            case PER_WORLD  -> "w:" + lunaId + ":" + subType + ":" + tradeIndex;
        };
    }

    /**
     * Check if a trade is still within its stock limit for the given scope.
     * Returns true if the trade can still be used.
     */
    public boolean hasStock(MinecraftServer server, String key, int limit) {
        // An expired window is cleared first, so a restocked trade reads as unused.
        reconcile(server, key);
        StockEntry e = entries.get(key);
        // A key with no entry has never been used and always reports stock, even when the limit is
        // 0.
        return e == null || e.used() < limit;
    }

    /**
     * Remaining stock and restock timer for one trade row.
     *
     * @return view for the menu, with restock=0 unless sold out with a pending restock
     */
    public TradeMenuData.TradeStockView view(MinecraftServer server, int tradeIndex, String key, int limit) {
        reconcile(server, key);
        StockEntry e = entries.get(key);
        int used = e == null ? 0 : e.used();
        int remaining = Math.max(0, limit - used);
        long due = e == null ? 0L : e.restockDueTick();
        int restockSecs = 0;
        if (remaining <= 0 && due > 0L) {
            // Ticks are converted to whole seconds at 20 ticks per second, rounding down: due 1250
            // at game time 1000 gives 12.
            restockSecs = (int) Math.max(0L, (due - server.overworld().getGameTime()) / 20L);
        }
        return new TradeMenuData.TradeStockView(tradeIndex, remaining, restockSecs);
    }

    /**
     * Record one use of the trade. If the limit is reached after this use,
     * the entry's window starts now and resets after restockSeconds.
     */
    public void recordUse(MinecraftServer server, String key, int limit, int restockSeconds) {
        reconcile(server, key);
        StockEntry old = entries.get(key);
        int newUsed = (old == null ? 0 : old.used()) + 1;
        long newDue = (old == null ? 0L : old.restockDueTick());
        // Every use at or past the limit restarts the window. With limit 3 and restockSeconds 300,
        // the third use sets due to now + 6000 ticks. With restockSeconds 0 the old due tick is
        // kept, so if no window was running the sold-out trade never restocks.
        if (newUsed >= limit && restockSeconds > 0) {
            newDue = server.overworld().getGameTime() + restockSeconds * 20L;
        }
        entries.put(key, new StockEntry(key, newUsed, newDue));
        setDirty();
    }

    private void reconcile(MinecraftServer server, String key) {
        StockEntry e = entries.get(key);
        // A due tick of 0 means no window is running, so such an entry is never reset here. A
        // finished window zeroes the entry instead of removing it.
        if (e != null && e.restockDueTick() > 0 && e.restockDueTick() <= server.overworld().getGameTime()) {
            entries.put(key, new StockEntry(key, 0, 0L));
            setDirty();
        }
    }

    public record StockEntry(String key, int used, long restockDueTick) {
        public static final Codec<StockEntry> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                Codec.STRING.fieldOf("key").forGetter(StockEntry::key),
                Codec.INT.optionalFieldOf("used", 0).forGetter(StockEntry::used),
                Codec.LONG.optionalFieldOf("restock_due", 0L).forGetter(StockEntry::restockDueTick)
        ).apply(inst, StockEntry::new));
    }
}
