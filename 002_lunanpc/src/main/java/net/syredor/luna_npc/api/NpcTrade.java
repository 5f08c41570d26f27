/*
 * Describes one NPC trade and carries it in two forms. CODEC uses named fields, with defaults for
 * every field except the two stack lists. STREAM_CODEC writes the same eight values in a fixed
 * binary order. Neither codec checks ranges, so isValid has to be called after decoding; it passes
 * each stack to NpcTradeStack.isValid.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * A single trade within an NPC trade sub-type, with its inputs, outputs,
 * experience range and stock controls.
 */
public record NpcTrade(
        List<NpcTradeStack> inputs, List<NpcTradeStack> outputs,
        int xpMin, int xpMax,
        boolean stockLimited,
        int stockCount,
        int restockSeconds,
        NpcStockScope stockScope) {

    /**
     * List.copyOf stores unmodifiable snapshots, so later changes to the caller's lists do not
     * reach the record; a null list or null element throws NullPointerException.
     */
    public NpcTrade {
        inputs = List.copyOf(inputs);
        outputs = List.copyOf(outputs);
    }

    /**
     * Only inputs and outputs are required; missing numbers read as 0, stock_limited as false and
     * stock_scope as PER_PLAYER, so an entry with just the two lists gives an unlimited trade with
     * no experience.
     */
    public static final Codec<NpcTrade> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    NpcTradeStack.CODEC.listOf().fieldOf("inputs").forGetter(NpcTrade::inputs),
                    NpcTradeStack.CODEC.listOf().fieldOf("outputs").forGetter(NpcTrade::outputs),
                    Codec.INT.optionalFieldOf("xp_min", 0).forGetter(NpcTrade::xpMin),
                    Codec.INT.optionalFieldOf("xp_max", 0).forGetter(NpcTrade::xpMax),
                    Codec.BOOL.optionalFieldOf("stock_limited", false).forGetter(NpcTrade::stockLimited),
                    Codec.INT.optionalFieldOf("stock_count", 0).forGetter(NpcTrade::stockCount),
                    Codec.INT.optionalFieldOf("restock_seconds", 0).forGetter(NpcTrade::restockSeconds),
                    NpcStockScope.CODEC.optionalFieldOf("stock_scope", NpcStockScope.PER_PLAYER).forGetter(NpcTrade::stockScope)
            ).apply(instance, NpcTrade::new)
    );

    private static final StreamCodec<ByteBuf, List<NpcTradeStack>> STACK_LIST =
            NpcTradeStack.STREAM_CODEC.apply(ByteBufCodecs.list());

    /**
     * Decoding reads values in exactly the order they are encoded, with no field tags, so changing
     * the order on one side misreads every later value.
     */
    public static final StreamCodec<ByteBuf, NpcTrade> STREAM_CODEC = StreamCodec.of(
            (buf, trade) -> {
                STACK_LIST.encode(buf, trade.inputs());
                STACK_LIST.encode(buf, trade.outputs());
                ByteBufCodecs.VAR_INT.encode(buf, trade.xpMin());
                ByteBufCodecs.VAR_INT.encode(buf, trade.xpMax());
                ByteBufCodecs.BOOL.encode(buf, trade.stockLimited());
                ByteBufCodecs.VAR_INT.encode(buf, trade.stockCount());
                ByteBufCodecs.VAR_INT.encode(buf, trade.restockSeconds());
                NpcStockScope.STREAM_CODEC.encode(buf, trade.stockScope());
            },
            buf -> new NpcTrade(
                    STACK_LIST.decode(buf),
                    STACK_LIST.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.BOOL.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    NpcStockScope.STREAM_CODEC.decode(buf)
            )
    );

    /**
     * Allows one to four stacks per side, experience from 0 to 1000 with xpMin not above xpMax, up
     * to 10,000 stock and a restock delay of up to 360,000 seconds, which is 100 hours. For
     * example, xpMin 5 with xpMax 3 fails even though both values are in range.
     */
    public boolean isValid() {
        if (inputs.isEmpty() || inputs.size() > 4) return false;
        if (outputs.isEmpty() || outputs.size() > 4) return false;
        for (NpcTradeStack s : inputs) if (!s.isValid()) return false;
        for (NpcTradeStack s : outputs) if (!s.isValid()) return false;
        if (xpMin < 0 || xpMin > 1000 || xpMax < 0 || xpMax > 1000 || xpMin > xpMax) return false;
        if (stockScope == null) return false;
        if (stockCount < 0 || stockCount > 10_000) return false;
        if (restockSeconds < 0 || restockSeconds > 360_000) return false;
        return true;
    }
}
