/*
 * Pairs one LunaStick permission with the players and alliance ids granted it, encoding the stick
 * with its own codec and then two VarInt-counted lists of UUIDs and UTF-8 strings.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.syredor.luna_npc.api.LunaStick;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** One permission and its grants (players + alliance ids). */
public record PermissionGrantDto(LunaStick stick, List<UUID> players, List<String> alliances) {

    /**
     * Either list may be empty, which costs one byte for its zero count.
     */
    public static final StreamCodec<ByteBuf, PermissionGrantDto> STREAM_CODEC = StreamCodec.composite(
            LunaStick.STREAM_CODEC, PermissionGrantDto::stick,
            ByteBufCodecs.collection(ArrayList::new, UUIDUtil.STREAM_CODEC), PermissionGrantDto::players,
            ByteBufCodecs.collection(ArrayList::new, ByteBufCodecs.STRING_UTF8), PermissionGrantDto::alliances,
            PermissionGrantDto::new);
}
