/*
 * Tests downloading, refusing, editing and deleting NPC skins with a local ProfileServiceStandIn
 * that serves files these tests write into a temporary folder. Before any game starts, system
 * properties point both profile and session lookups at that service. The player helper writes the
 * three files a name resolves through: profile, session textures and skin image. The download
 * helper types into DownloadSkinScreen, presses Download, and ticks until a SkinResultPayload
 * arrives. The tests then check the result, the client's ClientSkins copy, and what the screens
 * show.
 */
package net.syredor.luna_npc.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mojang.authlib.yggdrasil.ProfileServiceStandIn;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.syredor.luna_npc.TestGame;
import net.syredor.luna_npc.api.NpcSkin;
import net.syredor.luna_npc.api.NpcSkinArms;
import net.syredor.luna_npc.client.ClientSkins;
import net.syredor.luna_npc.client.ClientStickPermissions;
import net.syredor.luna_npc.client.screen.DownloadSkinScreen;
import net.syredor.luna_npc.client.screen.EditSkinScreen;
import net.syredor.luna_npc.network.EditSkinPayload;
import net.syredor.luna_npc.network.SkinResultPayload;

/** Skins come through a stand-in profile service on 127.0.0.1, serving the files these tests write. */
class SkinJobTest {
    /**
     * Root folder of the served files; paths under it mirror the request paths the service
     * answers.
     */
    private static Path files;
    private static ProfileServiceStandIn service;

    /**
     * Runs once before any TestGame starts, so the game already reads both service properties when
     * it starts.
     */
    @BeforeAll
    static void startService() throws IOException {
        files = Files.createTempDirectory("profile-service");
        service = new ProfileServiceStandIn(files);
        System.setProperty("luna_npc.profileService", service.address());
        System.setProperty("luna_npc.sessionService", service.address());
    }

    @AfterAll
    static void stopService() {
        service.close();
    }

    // N19, N22: a player name typed in DownloadSkinScreen reaches SkinManager, a SkinPayload reaches ClientSkins and the
    // screen hands back the id; the client drops skins on disconnect; the next join pushes every cache, the stored skin among them
    @Test
    void downloadAPlayersSkin() throws Exception {
        // A 64 by 64 PNG is a valid size for a skin.
        player("Alex", png(64, 64));
        TestGame game = TestGame.start();
        List<String> downloaded = new ArrayList<>();
        // The callback collects the skin ids the screen hands back, so the test can compare them
        // with the server's result.
        game.client.setScreen(new DownloadSkinScreen(null, downloaded::add));
        SkinResultPayload result = download(game, "Alex");
        assertEquals(List.of(result.skinId()), downloaded);
        NpcSkin skin = ClientSkins.byId(result.skinId());
        assertEquals("alex", skin.name());
        // SLIM comes from the "slim" model in the session textures that player writes.
        assertEquals(NpcSkinArms.SLIM, skin.arms());
        assertNull(game.screen());

        // Disconnecting clears every skin from the client.
        ClientPlayNetworking.disconnect();
        assertTrue(ClientSkins.all().isEmpty());
        List<String> pushed = new ArrayList<>();
        // During the restart, the watcher records the path of each payload's type id, so the test
        // can see which caches the join sends.
        ClientPlayNetworking.watcher = payload -> pushed.add(payload.type().id().getPath());
        game = game.restart();
        ClientPlayNetworking.watcher = payload -> { };
        assertTrue(pushed.containsAll(List.of("alliances", "zones", "routes", "skin", "structures", "player_permissions")), pushed.toString());
        assertEquals("alex", ClientSkins.byId(result.skinId()).name());
        assertTrue(ClientStickPermissions.admin());
        game.stop();
    }

    // N19 failure branches, each answered by a SkinResultPayload with its reason
    @Test
    void badSkinsAreRefusedWithAReason() throws Exception {
        // Plain serves bytes that are not an image, Small serves a 32 by 32 PNG, and Nobody has no
        // files at all.
        player("Plain", "not an image".getBytes(StandardCharsets.UTF_8));
        player("Small", png(32, 32));
        TestGame game = TestGame.start();
        for (String[] request : new String[][] {{"Nobody", "no_such_player"}, {"Plain", "not_a_png"}, {"Small", "wrong_size"},
                {service.address() + "/skins/Small.png", "blocked_address"}, {"http://[fd00::1]/skin.png", "blocked_address"}}) {
            game.client.setScreen(new DownloadSkinScreen(null, id -> { }));
            // The failing input is passed as the assertion message, so a failure shows which
            // request went wrong.
            assertEquals("message.luna_npc.skin." + request[1], download(game, request[0]).failureKey(), request[0]);
        }
        // The last refusal's message stays on the open screen.
        assertTrue(game.shown().contains("That address is not allowed."), game.shown());
        assertTrue(ClientSkins.all().isEmpty());
        game.stop();
    }

    // N20: EditSkinScreen renames and re-arms a stored skin (the client's copy follows); a delete removes it from the client
    @Test
    void editAndDeleteASkin() throws Exception {
        // A 64 by 32 image is accepted as well.
        player("Steve", png(64, 32));
        TestGame game = TestGame.start();
        game.client.setScreen(new DownloadSkinScreen(null, id -> { }));
        String id = download(game, "Steve").skinId();
        game.client.setScreen(new EditSkinScreen(null, ClientSkins.byId(id)));
        // Typing "2" appends to the stored lower-case name, and one click on Arms switches SLIM to
        // CLASSIC.
        game.type("2");
        game.click("Arms");
        game.click("Done");
        assertEquals(new NpcSkin(id, "steve2", NpcSkinArms.CLASSIC, ""), ClientSkins.byId(id));
        assertNull(game.screen());
        // The final true marks this edit as a delete, which must remove the skin from the client.
        ClientPlayNetworking.send(new EditSkinPayload(id, "", NpcSkinArms.SLIM, true));
        assertNull(ClientSkins.byId(id));
        game.stop();
    }

    /** Presses Download on the open DownloadSkinScreen and ticks until the server's answer reaches the client. */
    private static SkinResultPayload download(TestGame game, String input) throws InterruptedException {
        List<SkinResultPayload> results = new ArrayList<>();
        ClientPlayNetworking.watcher = payload -> {
            if (payload instanceof SkinResultPayload result) {
                results.add(result);
            }
        };
        game.type(input);
        game.click("Download");
        // Waits at most 1000 rounds of 10 ms plus one tick each, about ten seconds, for the
        // answer.
        for (int waited = 0; results.isEmpty() && waited < 1000; waited++) {
            Thread.sleep(10);
            game.tick(1);
        }
        ClientPlayNetworking.watcher = payload -> { };
        // If no answer arrived in time the list is empty and getFirst throws, failing the test.
        return results.getFirst();
    }

    /** The files the profile service answers with for this player: profile, session (slim skin) and skin. */
    private static void player(String name, byte[] skin) throws IOException {
        // The id is "id" plus the lower-case name, so Plain becomes "idplain".
        String id = "id" + name.toLowerCase();
        String textures = "{\"textures\":{\"SKIN\":{\"url\":\"" + service.address() + "/skins/" + name + ".png\",\"metadata\":{\"model\":\"slim\"}}}}";
        write("users/profiles/minecraft/" + name, ("{\"id\":\"" + id + "\",\"name\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8));
        // The session file carries the textures JSON Base64-encoded as the value of its textures
        // property.
        write("session/minecraft/profile/" + id, ("{\"id\":\"" + id + "\",\"properties\":[{\"name\":\"textures\",\"value\":\""
                + Base64.getEncoder().encodeToString(textures.getBytes(StandardCharsets.UTF_8)) + "\"}]}").getBytes(StandardCharsets.UTF_8));
        write("skins/" + name + ".png", skin);
    }

    private static void write(String path, byte[] content) throws IOException {
        // The parent folders are created first because every path is nested under several folders.
        Files.createDirectories(files.resolve(path).getParent());
        Files.write(files.resolve(path), content);
    }

    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank transparent ARGB image is encoded as PNG; only its width and height matter to
        // the tests.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }
}
