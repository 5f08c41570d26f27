// Stand-in for the host's UUIDUtil: written from luna_npc's calls, not the real class.
package net.minecraft.core;

import java.util.UUID;

import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** UUID codecs: JSON as the dashed string, on the wire as two longs. */
public final class UUIDUtil {
    public static final Codec<UUID> STRING_CODEC = Codec.ofJson(uuid -> new JsonPrimitive(uuid.toString()), json -> {
        try {
            return UUID.fromString(json.getAsString());
        } catch (RuntimeException e) {
            throw new IllegalStateException("Not a UUID: " + json);
        }
    });
    public static final Codec<UUID> CODEC = STRING_CODEC;
    public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC = StreamCodec.of((buf, uuid) -> {
        buf.writeLong(uuid.getMostSignificantBits());
        buf.writeLong(uuid.getLeastSignificantBits());
    }, buf -> new UUID(buf.readLong(), buf.readLong()));

    private UUIDUtil() {
    }
}
