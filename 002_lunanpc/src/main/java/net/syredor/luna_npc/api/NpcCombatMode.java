package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/**
 * How an NPC fights. SIMPLE uses the melee, ranged and range-switch settings; ADVANCED hands the
 * whole fight to the rule graph in {@link NpcAdvancedCombat}.
 */
public enum NpcCombatMode implements StringRepresentable {
    SIMPLE("simple"),
    ADVANCED("advanced");

    public static final Codec<NpcCombatMode> CODEC = StringRepresentable.fromEnum(NpcCombatMode::values);
    /**
     * Sent as the ordinal in one byte, so new modes belong at the end. A byte other than 0 or 1
     * throws on decode.
     */
    public static final StreamCodec<ByteBuf, NpcCombatMode> STREAM_CODEC =
            ByteBufCodecs.BYTE.map(b -> values()[b], mode -> (byte) mode.ordinal());

    private final String id;

    NpcCombatMode(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
