/*
 * Writes alliances, zones, routes, stick grants, an NPC definition, a favourite and a bodyguard
 * hire through the API and one packet, then restarts the server. It checks that each item is read
 * back, both by the server's registries and by the client caches that join messages refill. The
 * client caches are emptied before the restart, so any value they hold afterwards must have been
 * sent by the restarted server.
 */
package net.syredor.luna_npc.server;

import static org.junit.jupiter.api.Assertions.*;
import java.util.*;
import org.junit.jupiter.api.*;
import net.fabricmc.fabric.api.client.networking.v1.*;
import net.minecraft.core.*;
import net.syredor.luna_npc.*;
import net.syredor.luna_npc.api.*;
import net.syredor.luna_npc.client.*;
import net.syredor.luna_npc.entity.*;
import net.syredor.luna_npc.network.*;

/** What the API and the handlers write is saved, read back by a restarted server and sent on join. */
class SavedDataTest {
    // X1, with the saved-data codecs of NPCs, alliances, zones, routes, grants, the log and a guard's hire
    @Test
    void registriesWrittenThroughTheApiSurviveARestart() {
        TestGame game = TestGame.start();
        UUID dev = game.player.getUUID();
        AllianceRegistry alliances = LunaNpcApi.alliances(game.server);
        String red = alliances.create("Red").id();
        alliances.setEnemies(red, List.of("players"));
        alliances.setFriendlyFire(red, "block");
        alliances.assignPlayer(dev, red);
        LunaNpcApi.zones(game.server).createCylinder("Ring", "minecraft:overworld", 0, 0, 5, 60, 70);
        LunaNpcApi.routes(game.server).createFromPositions("Lap", "minecraft:overworld",
                List.of(new BlockPos(1, 64, 1), new BlockPos(5, 64, 1)));
        LunaNpcApi.permissions(game.server).grantAlliance(LunaStick.ZONE_WAND, red);
        // This grant goes through the packet handler rather than the API, so the newest log entry
        // read after the restart is expected to be a grant.
        ClientPlayNetworking.send(new UpdatePermissionsPayload(LunaStick.CREATE_NPC, false, true, "Dev"));
        NpcDefinition guard = LunaNpcApi.npcs(game.server).create("Guard", NpcEditAccess.API_ONLY);
        guard.setCategory("keep");
        guard.setAllianceIds(List.of(red));
        guard.giveBodyguardJob(NpcBodyguardSettings.defaults());
        LunaNpcApi.npcs(game.server).setFavorite(dev, guard.lunaId(), true);
        // Hires the spawned guard for Dev for 600 seconds, which the restored NPC must still show.
        LunaNpcApi.spawn(game.server.overworld(), guard, new BlockPos(4, 64, 4)).hireBodyguard(dev, "Dev", 600);
        // Emptied so that the client-side checks after the restart cannot pass on values left over
        // from the first server.
        ClientAlliances.set(List.of());
        ClientZones.set(List.of());
        ClientRoutes.set(List.of());

        // From here on, the local alliances registry still belongs to the stopped server; the
        // alliances(game) helper is used to read from the new one.
        game = game.restart();
        assertEquals(List.of("players"), ClientAlliances.byId(red).enemies());
        assertEquals("Ring", ClientZones.all().getFirst().name());
        assertEquals(2, ClientRoutes.all().getFirst().points().size());
        assertEquals("block", alliances(game).byId(red).friendlyFire());
        assertEquals(red, alliances(game).allianceOfPlayer(dev));
        StickPermissions permissions = LunaNpcApi.permissions(game.server);
        assertTrue(permissions.isAllianceGranted(LunaStick.ZONE_WAND, red) && permissions.isPlayerGranted(LunaStick.CREATE_NPC, dev));
        assertEquals(PermissionLogAction.PERMISSION_GRANTED, permissions.log(0, 1).getFirst().action());
        NpcDefinition kept = LunaNpcApi.npcs(game.server).findByName("Guard").orElseThrow();
        assertEquals(List.of(NpcEditAccess.API_ONLY, "keep", List.of(red), NpcJobType.BODYGUARD),
                List.of(kept.editAccess(), kept.category(), kept.allianceIds(), kept.jobs().jobType()));
        assertTrue(LunaNpcApi.npcs(game.server).isFavorite(dev, kept.lunaId()));
        // Takes the first NPC entity in the overworld; the guard is the only one this test spawns.
        NpcInstance back = game.server.overworld().getEntities(LunaNpcEntities.NPC, npc -> true).getFirst();
        game.tick(1);
        assertEquals(dev, back.bodyguardHirer());
        assertSame(game.player, back.bodyguardProtectee());
        // A hire of 600 seconds should have only a few seconds gone by now; the range 590 to 600
        // leaves room for the restart and the tick.
        assertTrue(back.bodyguardRemainingSeconds() > 590 && back.bodyguardRemainingSeconds() <= 600, "left " + back.bodyguardRemainingSeconds());
        game.stop();
    }

    /**
     * Fetches the registry from whichever server the given game currently runs, rather than from
     * one captured before a restart.
     */
    private static AllianceRegistry alliances(TestGame game) {
        return LunaNpcApi.alliances(game.server);
    }
}
