/*
 * Carries a request to act on a bodyguard NPC. It names the entity by its network id and gives the
 * chosen action.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Bodyguard hire request, and the managing player's runtime commands. */
public record BodyguardActionPayload(int npcEntityId, Action action) implements CustomPacketPayload {
    /**
     * Declaration order is the wire encoding: HIRE goes out as byte 0 and DISMISS as byte 4.
     */
    public enum Action { HIRE, FOLLOW, STAY, HOME, DISMISS }

    public static final Type<BodyguardActionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("luna_npc", "bodyguard_action"));
    /**
     * The entity id is a VarInt, and the action is one byte. Decoding indexes values() with that
     * byte, so any byte with no matching constant throws.
     */
    public static final StreamCodec<ByteBuf, BodyguardActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, BodyguardActionPayload::npcEntityId,
            ByteBufCodecs.BYTE.map(b -> Action.values()[b], (Action a) -> (byte) a.ordinal()), BodyguardActionPayload::action,
            BodyguardActionPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
