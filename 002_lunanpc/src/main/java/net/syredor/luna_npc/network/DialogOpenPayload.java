/*
 * Serializes an NPC dialog screen as a VarLong lunaId, two UTF-8 strings and a list of
 * DialogChoiceLine entries, in that order, under the id luna_npc:dialog_open.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Opens a dialog with an NPC: the NPC's name, its spoken line and the choices the player can pick.
 */
public record DialogOpenPayload(
        long lunaId,
        String npcName,
        String speakerLine,
        List<DialogChoiceLine> choices) implements CustomPacketPayload {

    public static final Type<DialogOpenPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("luna_npc", "dialog_open"));

    /**
     * ByteBufCodecs.list() turns the single-line codec into a list codec that writes a VarInt
     * count and then each line; an empty list decodes to no choices rather than failing.
     */
    private static final StreamCodec<ByteBuf, List<DialogChoiceLine>> CHOICES = DialogChoiceLine.STREAM_CODEC.apply(ByteBufCodecs.list());

    public static final StreamCodec<ByteBuf, DialogOpenPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, DialogOpenPayload::lunaId,
            ByteBufCodecs.STRING_UTF8, DialogOpenPayload::npcName,
            ByteBufCodecs.STRING_UTF8, DialogOpenPayload::speakerLine,
            CHOICES, DialogOpenPayload::choices,
            DialogOpenPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
