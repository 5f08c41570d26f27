// Stand-in for Fabric API's ServerTickEvents: written from luna_npc's calls, not the real class.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Fired by MinecraftServer.tickServer: once per level after its entities tick, then once for the server. */
public final class ServerTickEvents {
    public static final Event<EndTick> END_SERVER_TICK = Event.create(EndTick.class, listeners -> server -> {
        for (EndTick listener : listeners) {
            listener.onEndTick(server);
        }
    });
    public static final Event<EndLevelTick> END_LEVEL_TICK = Event.create(EndLevelTick.class, listeners -> level -> {
        for (EndLevelTick listener : listeners) {
            listener.onEndTick(level);
        }
    });

    private ServerTickEvents() {
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }

    @FunctionalInterface
    public interface EndLevelTick {
        void onEndTick(ServerLevel level);
    }
}
