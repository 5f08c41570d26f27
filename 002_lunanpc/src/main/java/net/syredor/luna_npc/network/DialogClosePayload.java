/*
 * Signals that the dialog for one NPC ended, carrying only that NPC's lunaId.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The dialog with an NPC was closed. */
public record DialogClosePayload(long lunaId) implements CustomPacketPayload {

    public static final Type<DialogClosePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("luna_npc", "dialog_close"));

    /**
     * The single field is written as a VarLong, so ids below 128 need one byte and larger ones
     * grow by one byte per seven bits.
     */
    public static final StreamCodec<ByteBuf, DialogClosePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, DialogClosePayload::lunaId,
            DialogClosePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
