/*
 * Describes one test a dialog choice can require: a type, a string argument, a count and a negate
 * flag. It can be read from data files and sent over the network.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record NpcDialogCondition(NpcDialogConditionType type, String stringArg, int intArg, boolean negate) {
    /**
     * In data files the int is stored under "count" and defaults to 1, while the string argument
     * defaults to empty.
     */
    public static final Codec<NpcDialogCondition> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            NpcDialogConditionType.CODEC.fieldOf("type").forGetter(NpcDialogCondition::type),
            Codec.STRING.optionalFieldOf("arg", "").forGetter(NpcDialogCondition::stringArg),
            Codec.INT.optionalFieldOf("count", 1).forGetter(NpcDialogCondition::intArg),
            Codec.BOOL.optionalFieldOf("negate", false).forGetter(NpcDialogCondition::negate)
    ).apply(instance, NpcDialogCondition::new));

    /**
     * composite encodes the four fields in the listed order and rebuilds through the constructor,
     * so this order is the wire order.
     */
    public static final StreamCodec<ByteBuf, NpcDialogCondition> STREAM_CODEC = StreamCodec.composite(
            NpcDialogConditionType.STREAM_CODEC, NpcDialogCondition::type,
            ByteBufCodecs.STRING_UTF8, NpcDialogCondition::stringArg,
            ByteBufCodecs.VAR_INT, NpcDialogCondition::intArg,
            ByteBufCodecs.BOOL, NpcDialogCondition::negate,
            NpcDialogCondition::new
    );

    public boolean isValid() {
        // The string argument must be non-blank, so a condition read with the default empty "arg"
        // fails. Counts may start at 0.
        return this.type != null && this.stringArg != null && !this.stringArg.isBlank() && this.intArg >= 0;
    }
}
