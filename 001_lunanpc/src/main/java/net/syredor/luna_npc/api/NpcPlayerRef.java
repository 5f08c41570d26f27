/*
 * Pairs a player's UUID with a name and serializes both, for JSON and for the network.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** A player referenced by UUID plus a name. */
public record NpcPlayerRef(UUID id, String name) {

    /**
     * The id field is required, so JSON without it fails to decode, while a missing name becomes
     * the empty string.
     */
    public static final Codec<NpcPlayerRef> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("id").forGetter(NpcPlayerRef::id),
            Codec.STRING.optionalFieldOf("name", "").forGetter(NpcPlayerRef::name)
    ).apply(i, NpcPlayerRef::new));

    /**
     * On the wire the UUID comes first and then the name as a UTF-8 string, and both are always
     * written.
     */
    public static final StreamCodec<ByteBuf, NpcPlayerRef> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, NpcPlayerRef::id,
            ByteBufCodecs.STRING_UTF8, NpcPlayerRef::name,
            NpcPlayerRef::new);
}
