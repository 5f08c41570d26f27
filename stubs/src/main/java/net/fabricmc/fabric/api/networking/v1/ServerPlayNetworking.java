// Stand-in for Fabric API's ServerPlayNetworking: written from luna_npc's calls, not the real class.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server side of the payload channel. send() encodes the payload with its clientbound codec,
 * decodes it again and hands it to the client's receiver at once, when the player is the one the
 * stand-in client is connected to (ClientPlayNetworking.connect); otherwise it is dropped.
 */
public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistry.serverboundPlay().codec(type) == null) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \""
                    + type.id() + "\" for serverbound play");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload decoded = PayloadTypeRegistry.clientboundPlay().transmit(payload, player.level().registryAccess());
        if (ClientPlayNetworking.connectedPlayer() == player) {
            ClientPlayNetworking.receive(decoded);
        }
    }

    /** Stand-in only: runs the server receiver for a payload that came from the client. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receive(ServerPlayer player, T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler != null) {
            handler.receive(payload, new Context(player.level().getServer(), player));
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** The server and the player a payload came from. */
    public record Context(MinecraftServer server, ServerPlayer player) {
    }
}
