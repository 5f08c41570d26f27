package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The contract by which an NPC may be hired as a bodyguard. {@link #defaults} has no cost
 * and {@code hire_seconds} of {@code 0}.
 *
 * @param cost         up to four stacks
 * @param hireSeconds  from {@code 0} to 100 hours
 */
public record NpcBodyguardHire(
    List<NpcTradeStack> cost,
    int hireSeconds
) {
    public NpcBodyguardHire {
        // The stored list is immutable; a null list or null element throws here.
        cost = List.copyOf(cost);
    }

    /**
     * Missing fields fall back to no cost and 0 seconds, the same as defaults().
     */
    public static final Codec<NpcBodyguardHire> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        NpcTradeStack.CODEC.listOf().optionalFieldOf("cost", List.of()).forGetter(NpcBodyguardHire::cost),
        Codec.INT.optionalFieldOf("hire_seconds", 0).forGetter(NpcBodyguardHire::hireSeconds)
    ).apply(instance, NpcBodyguardHire::new));

    /**
     * Neither codec enforces the limits; callers check isValid after decoding.
     */
    public static final StreamCodec<ByteBuf, NpcBodyguardHire> STREAM_CODEC = StreamCodec.composite(
        NpcTradeStack.STREAM_CODEC.apply(ByteBufCodecs.list()), NpcBodyguardHire::cost,
        ByteBufCodecs.VAR_INT, NpcBodyguardHire::hireSeconds,
        NpcBodyguardHire::new
    );

    public static NpcBodyguardHire defaults() { return new NpcBodyguardHire(List.of(), 0); }

    public boolean isValid() {
        // 100 * 60 * 60 = 360000 seconds, that is 100 hours; at most four stacks, each of which
        // must be valid itself.
        return hireSeconds >= 0 && hireSeconds <= 100 * 60 * 60
            && cost.size() <= 4 && cost.stream().allMatch(NpcTradeStack::isValid);
    }
}
