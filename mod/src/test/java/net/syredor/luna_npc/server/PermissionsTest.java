/*
 * Checks who may use a stick and what the permission log records. A player who is not an operator
 * is refused until granted directly, granted through an alliance they belong to, made
 * single-player owner or made a game master. An operator's permission edits are expected to be
 * logged once each, newest first, and paged by category. Server replies are caught in received
 * through ClientPlayNetworking.watcher, which is set before each game starts and reset after each
 * test.
 */
package net.syredor.luna_npc.server;

import static org.junit.jupiter.api.Assertions.*;
import java.util.*;
import org.junit.jupiter.api.*;
import net.fabricmc.fabric.api.client.networking.v1.*;
import net.minecraft.core.*;
import net.minecraft.network.protocol.common.custom.*;
import net.minecraft.server.permissions.*;
import net.minecraft.server.players.*;
import net.syredor.luna_npc.*;
import net.syredor.luna_npc.api.*;
import net.syredor.luna_npc.network.*;

/** Stick authorisation (admin, player grant, alliance grant, denied) and the audit log. */
class PermissionsTest {
    /**
     * Every payload the server sends to the test client while the watcher points here; listed()
     * and the log check clear it before reading.
     */
    private final List<CustomPacketPayload> received = new ArrayList<>();
    private TestGame game;

    private TestGame start(boolean operator) {
        // The watcher is set before TestGame.start so that payloads sent during the join are
        // caught too.
        ClientPlayNetworking.watcher = received::add;
        return game = TestGame.start(operator);
    }

    @AfterEach
    void stop() {
        // Resets the watcher so that a later test's game does not keep appending to this
        // instance's list.
        ClientPlayNetworking.watcher = payload -> { };
        game.stop();
    }

    /**
     * Reports whether a list request was answered with an NpcListPayload. Old replies and pending
     * chat are cleared first, so the chat a caller reads afterwards holds only what this request
     * caused, such as the single refusal line checked in the first test.
     */
    private boolean listed() {
        received.clear();
        game.chat();
        ClientPlayNetworking.send(new RequestNpcListPayload(false, BlockPos.ZERO));
        return received.stream().anyMatch(NpcListPayload.class::isInstance);
    }

    // A1
    @Test
    void stickRequestsPassForAdminsPlayerGrantsAndAllianceGrantsOnly() {
        start(false);
        UUID dev = game.player.getUUID();
        StickPermissions permissions = LunaNpcApi.permissions(game.server);
        assertFalse(listed());
        assertEquals(List.of("[LunaNPC] You do not have permission to use this stick."), game.chat());
        permissions.grantPlayer(LunaStick.EDIT_NPC, dev);
        assertTrue(listed());
        // The direct grant is revoked first, so the alliance checks that follow test alliance
        // grants on their own.
        permissions.revokePlayer(LunaStick.EDIT_NPC, dev);
        String team = LunaNpcApi.alliances(game.server).create("Team").id();
        permissions.grantAlliance(LunaStick.EDIT_NPC, team);
        // An alliance grant is not enough while the player is not a member of that alliance.
        assertFalse(listed());
        LunaNpcApi.alliances(game.server).assignPlayer(dev, team);
        assertTrue(listed());
        permissions.revokeAlliance(LunaStick.EDIT_NPC, team);
        assertFalse(listed());
        // With every grant gone, being the single-player owner is expected to count as admin.
        game.server.setSingleplayerOwner(new NameAndId(game.player.getGameProfile()));
        assertTrue(listed());
        // The owner is cleared so that the next pass can come only from the game-master permission
        // level.
        game.server.setSingleplayerOwner(null);
        game.player.setPermissions(LevelBasedPermissionSet.GAMEMASTER);
        assertTrue(listed());
    }

    // A2
    @Test
    void managerChangesAreLoggedOnceAndPagedNewestFirstByCategory() {
        start(true);
        // Sends two identical grants to Dev, a grant to an unknown alliance, an alliance update, a
        // revoke and a grant to an unknown player. The log is expected to hold only three entries,
        // so the repeated grant and both unknown targets add nothing.
        ClientPlayNetworking.send(new UpdatePermissionsPayload(LunaStick.ZONE_WAND, false, true, "Dev"));
        ClientPlayNetworking.send(new UpdatePermissionsPayload(LunaStick.ZONE_WAND, false, true, "Dev"));
        ClientPlayNetworking.send(new UpdatePermissionsPayload(LunaStick.ZONE_WAND, true, true, "no_such_alliance"));
        ClientPlayNetworking.send(new UpdateAlliancesPayload(LunaNpcApi.alliances(game.server).all()));
        ClientPlayNetworking.send(new UpdatePermissionsPayload(LunaStick.ZONE_WAND, false, false, "Dev"));
        ClientPlayNetworking.send(new UpdatePermissionsPayload(LunaStick.ZONE_WAND, false, true, "Nobody"));
        assertTrue(game.chat().contains("[LunaNPC] Player not found."));
        // Page 0 with room for 10 entries holds the whole log, newest first.
        List<PermissionLogEntry> log = LunaNpcApi.permissions(game.server).log(0, 10);
        assertEquals(List.of(PermissionLogAction.PERMISSION_REVOKED, PermissionLogAction.ALLIANCES_EDITED,
                PermissionLogAction.PERMISSION_GRANTED), log.stream().map(PermissionLogEntry::action).toList());
        assertEquals("Dev", log.get(0).actorName());
        assertEquals("Dev", log.get(0).targetName());
        // For a permission entry, targetId holds the stick's ordinal.
        assertEquals(LunaStick.ZONE_WAND.ordinal(), log.get(0).targetId());
        received.clear();
        ClientPlayNetworking.send(new RequestPermissionLogPayload(1, "permissions"));
        // The log reply is expected to be the first payload sent after the clear.
        PermissionLogPayload page = (PermissionLogPayload) received.getFirst();
        // Only the grant and the revoke are in the "permissions" category; the alliance edit is
        // not. Page 1 holds only the older grant, which is the last entry of the full log.
        assertEquals(2, page.total());
        assertEquals(List.of(log.get(2)), page.entries());
    }
}
