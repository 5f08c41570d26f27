/*
 * Packet that asks for a permission change. It names a LunaStick, a flag choosing alliance or
 * other handling, a flag choosing grant or revoke, and a target string. The composite codec writes
 * the four fields in the listed order and rebuilds the record through its canonical constructor.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import net.syredor.luna_npc.api.LunaStick;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record UpdatePermissionsPayload(LunaStick stick, boolean alliance, boolean grant, String target)
        implements CustomPacketPayload {
    public static final Type<UpdatePermissionsPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("luna_npc", "update_permissions"));

    /**
     * The pairs must follow the record component order, because the decoded values are passed
     * positionally to the constructor.
     */
    public static final StreamCodec<ByteBuf, UpdatePermissionsPayload> STREAM_CODEC = StreamCodec.composite(
            LunaStick.STREAM_CODEC, UpdatePermissionsPayload::stick,
            ByteBufCodecs.BOOL, UpdatePermissionsPayload::alliance,
            ByteBufCodecs.BOOL, UpdatePermissionsPayload::grant,
            ByteBufCodecs.STRING_UTF8, UpdatePermissionsPayload::target,
            UpdatePermissionsPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
