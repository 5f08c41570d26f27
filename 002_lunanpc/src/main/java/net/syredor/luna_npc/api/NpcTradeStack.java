/*
 * Holds one item stack of a trade as an item id string, a count and enchantments, with a
 * named-field codec, a binary codec and a range check.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Compact item stack data used in NPC trades, with an optional list of
 * enchantments.
 */
public record NpcTradeStack(String itemId, int count, List<NpcItemEnchant> enchants) {

    /**
     * Copies enchants into an unmodifiable list; a null list throws NullPointerException.
     */
    public NpcTradeStack {
        enchants = List.copyOf(enchants);
    }

    public NpcTradeStack(String itemId, int count) {
        this(itemId, count, List.of());
    }

    /**
     * Only item is required: count defaults to 1 and enchants to an empty list.
     */
    public static final Codec<NpcTradeStack> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Codec.STRING.fieldOf("item").forGetter(NpcTradeStack::itemId),
                    Codec.INT.optionalFieldOf("count", 1).forGetter(NpcTradeStack::count),
                    NpcItemEnchant.CODEC.listOf().optionalFieldOf("enchants", List.of())
                            .forGetter(NpcTradeStack::enchants)
            ).apply(instance, NpcTradeStack::new)
    );

    public static final StreamCodec<ByteBuf, NpcTradeStack> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, NpcTradeStack::itemId,
            ByteBufCodecs.VAR_INT, NpcTradeStack::count,
            NpcItemEnchant.STREAM_CODEC.apply(ByteBufCodecs.list()), NpcTradeStack::enchants,
            NpcTradeStack::new
    );

    /**
     * Accepts a non-blank id and a count from 1 to 64, so a count of 0 or 65 fails, as does any
     * enchantment whose own isValid is false. The null check is needed because the constructor
     * accepts a null id.
     */
    public boolean isValid() {
        if (itemId == null || itemId.isBlank() || count < 1 || count > 64) return false;
        for (NpcItemEnchant e : enchants) if (!e.isValid()) return false;
        return true;
    }
}
