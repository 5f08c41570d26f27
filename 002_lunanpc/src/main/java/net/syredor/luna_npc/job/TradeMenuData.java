/*
 * Carries what the client needs to open the trade menu and defines its network form: a var-int
 * entity id, the trade list, then the stock list, decoded in that same order. TradeStockView is
 * one trade's remaining uses and restock seconds, where a negative remaining count means
 * unlimited.
 */
package net.syredor.luna_npc.job;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.syredor.luna_npc.api.NpcTrade;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Everything the client-side trade menu is built from: the NPC's entity id, its trades and a stock view
 * per trade.
 */
public record TradeMenuData(int npcEntityId, List<NpcTrade> trades, List<TradeStockView> stock) {
    private static final StreamCodec<ByteBuf, List<NpcTrade>> TRADES =
            NpcTrade.STREAM_CODEC.apply(ByteBufCodecs.list());
    private static final StreamCodec<ByteBuf, List<TradeStockView>> STOCK =
            TradeStockView.STREAM_CODEC.apply(ByteBufCodecs.list());
    public static final StreamCodec<ByteBuf, TradeMenuData> STREAM_CODEC =
            StreamCodec.of(
                    (buf, d) -> {
                        // Field order here must match the decode lambda below or the stream will
                        // misread.
                        ByteBufCodecs.VAR_INT.encode(buf, d.npcEntityId());
                        TRADES.encode(buf, d.trades());
                        STOCK.encode(buf, d.stock());
                    },
                    buf -> new TradeMenuData(ByteBufCodecs.VAR_INT.decode(buf),
                            TRADES.decode(buf), STOCK.decode(buf)));

    /**
     * Copies both lists into immutable lists, so later changes by the caller do not show through;
     * null elements are rejected.
     */
    public TradeMenuData {
        trades = List.copyOf(trades);
        stock = List.copyOf(stock);
    }

    /** Per-trade stock for the viewing player. {@code remainingUses < 0} = unlimited; 0 = sold out. */
    public record TradeStockView(int tradeIndex, int remainingUses, int restockSecondsLeft) {
        /**
         * VAR_INT also carries the -1 unlimited marker for remainingUses.
         */
        public static final StreamCodec<ByteBuf, TradeStockView> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, TradeStockView::tradeIndex,
                        ByteBufCodecs.VAR_INT, TradeStockView::remainingUses,
                        ByteBufCodecs.VAR_INT, TradeStockView::restockSecondsLeft,
                        TradeStockView::new);

        public boolean unlimited() {
            return remainingUses < 0;
        }

        public boolean inStock() {
            // True for unlimited views as well, since -1 is not 0.
            return remainingUses != 0;
        }
    }
}
