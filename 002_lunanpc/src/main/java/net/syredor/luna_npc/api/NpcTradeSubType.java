/*
 * Groups trades under a percentage weight, read from data with CODEC or sent in binary as the
 * weight followed by the trade list.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Trading variant of an NPC with a percentage weight
 * ({@link #weightPercent()}, 0 to 100) and up to ten
 * {@link NpcTrade trades}.
 */
public record NpcTradeSubType(int weightPercent, List<NpcTrade> trades) {

    /**
     * Keeps an unmodifiable copy, so the ten-trade limit checked by isValid cannot be broken by
     * later changes to the caller's list.
     */
    public NpcTradeSubType {
        trades = List.copyOf(trades);
    }

    /**
     * Both fields are optional, so an empty object decodes to weight 0 with no trades, which
     * isValid accepts.
     */
    public static final Codec<NpcTradeSubType> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Codec.INT.optionalFieldOf("weight", 0).forGetter(NpcTradeSubType::weightPercent),
                    NpcTrade.CODEC.listOf().optionalFieldOf("trades", List.of()).forGetter(NpcTradeSubType::trades)
            ).apply(instance, NpcTradeSubType::new)
    );

    private static final StreamCodec<ByteBuf, List<NpcTrade>> TRADE_LIST =
            NpcTrade.STREAM_CODEC.apply(ByteBufCodecs.list());

    /**
     * The weight is written before the trade list and must be read back in that same order.
     */
    public static final StreamCodec<ByteBuf, NpcTradeSubType> STREAM_CODEC = StreamCodec.of(
            (buf, type) -> {
                ByteBufCodecs.VAR_INT.encode(buf, type.weightPercent());
                TRADE_LIST.encode(buf, type.trades());
            },
            buf -> new NpcTradeSubType(ByteBufCodecs.VAR_INT.decode(buf), TRADE_LIST.decode(buf))
    );

    /**
     * Checks the weight against 0 to 100 and the list against ten entries before checking each
     * trade, so one invalid trade rejects the whole sub-type.
     */
    public boolean isValid() {
        if (weightPercent < 0 || weightPercent > 100 || trades.size() > 10) return false;
        for (NpcTrade trade : trades) if (!trade.isValid()) return false;
        return true;
    }
}
