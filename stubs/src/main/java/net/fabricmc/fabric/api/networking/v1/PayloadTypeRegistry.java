// Stand-in for Fabric API's PayloadTypeRegistry: written from luna_npc's calls, not the real class.
package net.fabricmc.fabric.api.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The stream codec of each payload type, one table per direction. */
public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry("serverbound");
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry("clientbound");

    private final String direction;
    private final Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs = new LinkedHashMap<>();

    private PayloadTypeRegistry(String direction) {
        this.direction = direction;
    }

    /** Client to server. */
    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND;
    }

    /** Server to client. */
    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND;
    }

    public synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        if (codecs.containsKey(type.id())) {
            throw new IllegalArgumentException("Payload " + type.id() + " is already registered " + direction);
        }
        codecs.put(type.id(), codec);
    }

    /** Stand-in only: the registered codec, or null. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends CustomPacketPayload> StreamCodec<? super RegistryFriendlyByteBuf, T> codec(
            CustomPacketPayload.Type<T> type) {
        return (StreamCodec<? super RegistryFriendlyByteBuf, T>) codecs.get(type.id());
    }

    /**
     * Stand-in only: writes the payload with its registered codec into a fresh buffer and reads it
     * back, as the wire would. Throws when the type has no codec in this direction.
     */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> T transmit(T payload, net.minecraft.core.RegistryAccess registryAccess) {
        CustomPacketPayload.Type<T> type = (CustomPacketPayload.Type<T>) payload.type();
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = codec(type);
        if (codec == null) {
            throw new IllegalArgumentException("Payload " + type.id() + " is not registered " + direction);
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), registryAccess);
        try {
            codec.encode(buffer, payload);
            T decoded = codec.decode(buffer);
            if (buffer.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + type.id() + " left " + buffer.readableBytes() + " unread bytes");
            }
            return decoded;
        } finally {
            buffer.release();
        }
    }
}
