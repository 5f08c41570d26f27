/*
 * Holds one permission-log row and converts it to and from stored data and network bytes.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * One permission-log row: who ({@code actor} and its display name {@code actorName}),
 * what, and against whom ({@code targetName} defaults to empty and {@code targetId}
 * to {@code 0}).
 */
public record PermissionLogEntry(long timestampMillis, UUID actor, String actorName,
                                 PermissionLogAction action, String targetName, long targetId) {

    /**
     * In stored data the target fields are optional: a missing target_name reads as an empty
     * string and a missing target_id as 0, while time, actor, actor_name and action are required.
     */
    public static final Codec<PermissionLogEntry> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.LONG.fieldOf("time").forGetter(PermissionLogEntry::timestampMillis),
            UUIDUtil.CODEC.fieldOf("actor").forGetter(PermissionLogEntry::actor),
            Codec.STRING.fieldOf("actor_name").forGetter(PermissionLogEntry::actorName),
            PermissionLogAction.CODEC.fieldOf("action").forGetter(PermissionLogEntry::action),
            Codec.STRING.optionalFieldOf("target_name", "").forGetter(PermissionLogEntry::targetName),
            Codec.LONG.optionalFieldOf("target_id", 0L).forGetter(PermissionLogEntry::targetId)
    ).apply(inst, PermissionLogEntry::new));

    /**
     * On the wire every field is always written, target fields included, in this fixed order that
     * decoding must follow; the two longs use variable-length encoding, so small values such as a
     * zero targetId take fewer bytes.
     */
    public static final StreamCodec<ByteBuf, PermissionLogEntry> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, PermissionLogEntry::timestampMillis,
            UUIDUtil.STREAM_CODEC, PermissionLogEntry::actor,
            ByteBufCodecs.STRING_UTF8, PermissionLogEntry::actorName,
            PermissionLogAction.STREAM_CODEC, PermissionLogEntry::action,
            ByteBufCodecs.STRING_UTF8, PermissionLogEntry::targetName,
            ByteBufCodecs.VAR_LONG, PermissionLogEntry::targetId,
            PermissionLogEntry::new
    );
}
