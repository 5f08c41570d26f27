/*
 * Pairs a player's UUID with a name for network transfer, writing the UUID with the vanilla UUID
 * codec and then the name as UTF-8.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record KnownPlayer(UUID id, String name) {
    public static final StreamCodec<ByteBuf, KnownPlayer> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, KnownPlayer::id,
            ByteBufCodecs.STRING_UTF8, KnownPlayer::name,
            KnownPlayer::new);
}
