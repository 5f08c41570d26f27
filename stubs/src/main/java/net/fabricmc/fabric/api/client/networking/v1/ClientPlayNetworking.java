// Stand-in for Fabric API's ClientPlayNetworking: written from luna_npc's calls, not the real class.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client side of the payload channel. The stand-in client talks to one ServerPlayer, set with
 * connect(); send() encodes the payload with its serverbound codec, decodes it again and runs the
 * server receiver at once.
 */
public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile ServerPlayer connected;

    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistry.clientboundPlay().codec(type) == null) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \""
                    + type.id() + "\" for clientbound play");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Sends to the server; does nothing while the client is not connected. */
    public static void send(CustomPacketPayload payload) {
        ServerPlayer player = connected;
        if (player == null) {
            return;
        }
        CustomPacketPayload decoded = PayloadTypeRegistry.serverboundPlay().transmit(payload, player.level().registryAccess());
        ServerPlayNetworking.receive(player, decoded);
    }

    /** Stand-in hook: sees every payload that reaches the client, before its receiver. */
    public static java.util.function.Consumer<CustomPacketPayload> watcher = payload -> { };

    /** Stand-in hook: links the client to the server-side player it plays as; the client learns the server's levels. */
    public static void connect(ServerPlayer player) {
        connected = player;
        var connection = Minecraft.getInstance().getConnection();
        if (connection != null) {
            player.getServer().getAllLevels().forEach(level -> connection.levels().add(level.dimension()));
        }
    }

    /** Stand-in hook: unlinks the client and fires ClientPlayConnectionEvents.DISCONNECT. */
    public static void disconnect() {
        if (connected == null) {
            return;
        }
        connected = null;
        Minecraft client = Minecraft.getInstance();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.getConnection(), client);
    }

    /** Stand-in only: the server-side player of the connected client, or null. */
    public static ServerPlayer connectedPlayer() {
        return connected;
    }

    /** Stand-in only: runs the client receiver for a payload that came from the server. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receive(T payload) {
        watcher.accept(payload);
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler != null) {
            Minecraft client = Minecraft.getInstance();
            handler.receive(payload, new Context(client, client.player));
        }
    }

    /**
     * Stand-in only: the server opened a menu for the connected player. The opening data goes
     * through the type's stream codec, the client's menu is made from it and its screen opens.
     */
    @SuppressWarnings("unchecked")
    public static void openMenu(ExtendedMenuType<?, ?> type, int containerId, Object data, Component title) {
        ServerPlayer player = connected;
        Minecraft client = Minecraft.getInstance();
        if (player == null || client.player == null) {
            return;
        }
        ExtendedMenuType<AbstractContainerMenu, Object> menuType = (ExtendedMenuType<AbstractContainerMenu, Object>) type;
        StreamCodec<? super RegistryFriendlyByteBuf, Object> codec = menuType.getStreamCodec();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), player.level().registryAccess());
        Object decoded;
        try {
            codec.encode(buffer, data);
            decoded = codec.decode(buffer);
        } finally {
            buffer.release();
        }
        AbstractContainerMenu menu = menuType.create(containerId, client.player.getInventory(), decoded);
        MenuScreens.open(type, menu, client.player.getInventory(), title);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** The client and its player. */
    public record Context(Minecraft client, LocalPlayer player) {
    }
}
