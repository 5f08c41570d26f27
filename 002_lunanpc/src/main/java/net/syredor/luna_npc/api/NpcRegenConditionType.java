/*
 * Lists the conditions a regeneration rule can test, giving each a lowercase id for saved data and
 * its ordinal for the network.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/** What an {@link NpcRegenCondition} reacts to. */
public enum NpcRegenConditionType implements StringRepresentable {
    OUT_OF_COMBAT("out_of_combat"),
    NO_DAMAGE_SECONDS("no_damage_seconds"),
    HP_BELOW("hp_below"),
    HP_ABOVE("hp_above");

    /**
     * Saved data stores the id string, so reordering the constants leaves files intact but changes
     * the network bytes; a received byte outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    public static final Codec<NpcRegenConditionType> CODEC = StringRepresentable.fromEnum(NpcRegenConditionType::values);
    /** Sent over the network as the constant's ordinal in one byte. */
    public static final StreamCodec<ByteBuf, NpcRegenConditionType> STREAM_CODEC =
            ByteBufCodecs.BYTE.map(value -> NpcRegenConditionType.values()[value], type -> (byte) type.ordinal());

    private final String id;

    NpcRegenConditionType(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
