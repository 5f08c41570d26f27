/*
 * Sends the bodyguard menu state for one NPC entity. It carries the display name, whether the
 * receiver is the hirer, the hire cost as item stacks, the hire length and time left in seconds,
 * and the current mode.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.syredor.luna_npc.api.NpcBodyguardMode;
import net.syredor.luna_npc.api.NpcTradeStack;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BodyguardMenuPayload(int npcEntityId, String npcName, boolean hirer, List<NpcTradeStack> cost,
        int hireSeconds, long remainingSeconds, NpcBodyguardMode mode) implements CustomPacketPayload {
    public static final Type<BodyguardMenuPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("luna_npc", "bodyguard_menu"));
    /**
     * Fields travel in declaration order. The cost list is a VarInt count followed by each stack.
     * remainingSeconds uses a VarLong, so values beyond int range still fit.
     */
    public static final StreamCodec<ByteBuf, BodyguardMenuPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, BodyguardMenuPayload::npcEntityId,
            ByteBufCodecs.STRING_UTF8, BodyguardMenuPayload::npcName,
            ByteBufCodecs.BOOL, BodyguardMenuPayload::hirer,
            NpcTradeStack.STREAM_CODEC.apply(ByteBufCodecs.list()), BodyguardMenuPayload::cost,
            ByteBufCodecs.VAR_INT, BodyguardMenuPayload::hireSeconds,
            ByteBufCodecs.VAR_LONG, BodyguardMenuPayload::remainingSeconds,
            NpcBodyguardMode.STREAM_CODEC, BodyguardMenuPayload::mode,
            BodyguardMenuPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
