/*
 * Reports a selected dialog option as the NPC's lunaId plus the chosen index, identified as
 * luna_npc:dialog_choice.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The player selected a choice in an NPC dialog. */
public record DialogChoicePayload(long lunaId, int choiceIndex) implements CustomPacketPayload {

    public static final Type<DialogChoicePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("luna_npc", "dialog_choice"));

    /**
     * lunaId goes first as a VarLong and choiceIndex second as a VarInt; a negative value of
     * either takes the maximum width of ten or five bytes.
     */
    public static final StreamCodec<ByteBuf, DialogChoicePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, DialogChoicePayload::lunaId,
            ByteBufCodecs.VAR_INT, DialogChoicePayload::choiceIndex,
            DialogChoicePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
