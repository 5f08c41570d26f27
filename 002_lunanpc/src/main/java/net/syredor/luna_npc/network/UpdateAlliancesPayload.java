/*
 * Server-to-client packet carrying a list of NpcAlliance values in one send. STREAM_CODEC handles
 * only that list.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.syredor.luna_npc.api.NpcAlliance;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** S2C : full list of NPC alliances. */
public record UpdateAlliancesPayload(List<NpcAlliance> alliances) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<UpdateAlliancesPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("luna_npc", "update_alliances"));

    /**
     * Alliances are written as a VarInt count, then each one through NpcAlliance.STREAM_CODEC. The
     * decoded list is a mutable ArrayList, and an empty list costs one byte.
     */
    public static final StreamCodec<ByteBuf, UpdateAlliancesPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.collection(ArrayList::new, NpcAlliance.STREAM_CODEC),
            UpdateAlliancesPayload::alliances,
            UpdateAlliancesPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
