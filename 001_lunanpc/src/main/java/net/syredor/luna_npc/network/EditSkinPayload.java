/*
 * Carries one skin edit: a skin id, a name, an arm style and a delete flag.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import net.syredor.luna_npc.api.NpcSkinArms;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record EditSkinPayload(String id, String name, NpcSkinArms arms, boolean delete) implements CustomPacketPayload {
    public static final Type<EditSkinPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("luna_npc", "edit_skin"));
    /**
     * Fields are written in the order id, name, arms, delete. Neither string has a cap of its own
     * below the library default, and arms goes through its own codec.
     */
    public static final StreamCodec<ByteBuf, EditSkinPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, EditSkinPayload::id,
            ByteBufCodecs.STRING_UTF8, EditSkinPayload::name,
            NpcSkinArms.STREAM_CODEC, EditSkinPayload::arms,
            ByteBufCodecs.BOOL, EditSkinPayload::delete,
            EditSkinPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
