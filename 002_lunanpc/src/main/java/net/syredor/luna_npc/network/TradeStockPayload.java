/*
 * Server-to-client packet with an NPC entity id and the list of stock views for that NPC's trading
 * screen. A private list codec is built once from the view's own codec and then plugged into the
 * composite codec.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.syredor.luna_npc.job.TradeMenuData;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** S2C : stock de l'interface de trading d'un PNJ. */
public record TradeStockPayload(int npcEntityId, List<TradeMenuData.TradeStockView> stock) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TradeStockPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("luna_npc", "trade_stock"));

    /**
     * ByteBufCodecs.list() turns the element codec into one for a List: it writes a VarInt count
     * and then each view, and decodes them into a new list.
     */
    private static final StreamCodec<ByteBuf, List<TradeMenuData.TradeStockView>> STOCK =
            TradeMenuData.TradeStockView.STREAM_CODEC.apply(ByteBufCodecs.list());

    /**
     * The entity id is written before the stock list, and the decoder reads them back in that same
     * order.
     */
    public static final StreamCodec<ByteBuf, TradeStockPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TradeStockPayload::npcEntityId,
            STOCK, TradeStockPayload::stock,
            TradeStockPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
