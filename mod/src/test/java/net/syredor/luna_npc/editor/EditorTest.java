/*
 * Drives the NPC editor and the NPC lists through the create, edit and spawn sticks, clicking
 * widgets by their text as a player would. It checks what gets saved through LunaNpcApi and the
 * chat. The static helpers here (press, openTab, newNpc, npc) are shared with PickerTest. Each
 * test starts and stops its own TestGame, and the GUI size is raised before each test and set back
 * after. Routes a patrol job can use are sent first over the client network with sendRoute, so the
 * patrol screen has one to list.
 */
package net.syredor.luna_npc.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.ScreenHost;
import net.minecraft.core.BlockPos;
import net.syredor.luna_npc.TestGame;
import net.syredor.luna_npc.api.LunaNpcApi;
import net.syredor.luna_npc.api.NpcDefinition;
import net.syredor.luna_npc.api.NpcDropSettings;
import net.syredor.luna_npc.api.NpcEditAccess;
import net.syredor.luna_npc.api.NpcEquipmentSettings;
import net.syredor.luna_npc.api.NpcJobSettings;
import net.syredor.luna_npc.api.NpcJobType;
import net.syredor.luna_npc.api.NpcModelSettings;
import net.syredor.luna_npc.api.NpcPatrolSubType;
import net.syredor.luna_npc.api.NpcRoute;
import net.syredor.luna_npc.api.NpcRoutePoint;
import net.syredor.luna_npc.api.NpcRouteSpeed;
import net.syredor.luna_npc.client.screen.CreateNpcScreen;
import net.syredor.luna_npc.client.screen.EditBodyguardScreen;
import net.syredor.luna_npc.client.screen.EditPatrolSubTypeScreen;
import net.syredor.luna_npc.client.screen.NpcListScreen;
import net.syredor.luna_npc.entity.LunaNpcEntities;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.item.LunaNpcItems;
import net.syredor.luna_npc.network.UpdateRoutesPayload;

/** The NPC editor (K1) and the NPC list (K2), driven through the sticks as a player would. */
class EditorTest {
    /**
     * The block the sticks are used on; the spawn test expects the NPC on the block above it, (0,
     * 64, 0).
     */
    static final BlockPos FLOOR = new BlockPos(0, 63, 0);
    /**
     * The ten tab labels the first test opens in turn.
     */
    static final List<String> TABS = List.of("General", "Traits", "Movement", "Navigation", "Combat",
            "Faction", "Sounds", "Inventory", "Spawn", "Jobs");

    static boolean shows(Screen screen, String text) {
        // Counts only widgets that are both visible and active, so the open tab, whose button is
        // inactive, does not count as shown.
        return screen.children().stream().anyMatch(w -> w.visible && w.active && w.getMessage().getString().equals(text));
    }

    /** Clicks the visible, active widget whose text is exactly this. */
    static void press(Screen screen, String text) {
        // The first matching widget in children order gets the click at its centre.
        for (AbstractWidget w : screen.children()) {
            if (w.visible && w.active && w.getMessage().getString().equals(text)) {
                ScreenHost.clickAt(screen, w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0);
                return;
            }
        }
        throw new AssertionError("No \"" + text + "\" on " + ScreenHost.widgets(screen));
    }

    /** Pages the tab bar with its arrows until the tab shows, then opens it. */
    static void openTab(Screen editor, String tab) {
        // A visible but inactive button with the tab's label means the tab is already open, so
        // nothing is pressed.
        if (editor.children().stream().anyMatch(w -> w.visible && !w.active && w.getMessage().getString().equals(tab))) {
            return;
        }
        // Pages forward with ">" until the tab appears or no ">" is left, then backward with "<"
        // the same way; if the tab is still missing, press below fails with the widget list.
        for (String arrow : List.of(">", "<")) {
            while (!shows(editor, tab) && shows(editor, arrow)) {
                press(editor, arrow);
            }
        }
        press(editor, tab);
    }

    /** Opens the editor with the create stick and types the name over the default one. */
    static Screen newNpc(TestGame game, String name) {
        game.useOn(LunaNpcItems.CREATE_NPC, FLOOR);
        Screen editor = game.screen();
        ScreenHost.focus(editor, "Name");
        for (int i = 0; i < 20; i++) {
            ScreenHost.key(editor, 259);
        }
        game.type(name);
        return editor;
    }

    /** Presses the job type button until it shows the wanted job. */
    static void chooseJob(Screen editor, String job) {
        // The labels the job button can show; the loop walks them in a circle.
        List<String> order = List.of("None", "Trading", "Quests", "Farming", "Dialog", "Patrol", "Bodyguard");
        // Each pass presses the button if it shows the label at index i, then moves to the next
        // index, wrapping at the end; it stops once the wanted label is visible, so a job already
        // shown costs no press.
        for (int i = 0; !shows(editor, job); i = (i + 1) % order.size()) {
            if (shows(editor, order.get(i))) {
                press(editor, order.get(i));
            }
        }
    }

    static NpcDefinition npc(TestGame game, String name) {
        // A missing NPC fails with the chat lines in the message.
        return LunaNpcApi.npcs(game.server).findByName(name).orElseThrow(() -> new AssertionError(name + ": " + game.chat()));
    }

    static void sendRoute(String id) {
        // One route from (0, 64, 0) to (6, 64, 0) at walk speed, labelled "Wall" in the overworld;
        // the id given here is what a patrol subtype later refers to.
        ClientPlayNetworking.send(new UpdateRoutesPayload(List.of(new NpcRoute(id, "Wall", "minecraft:overworld",
                List.of(NpcRoutePoint.at(new BlockPos(0, 64, 0)), NpcRoutePoint.at(new BlockPos(6, 64, 0))),
                NpcRouteSpeed.WALK))));
    }

    /** The editor is laid out for a 1080p window at GUI scale 3; the stand-in's default is smaller. */
    @BeforeEach
    void bigWindow() {
        Minecraft.getInstance().getWindow().setGuiScaledSize(640, 360);
    }

    @AfterEach
    void defaultWindow() {
        Minecraft.getInstance().getWindow().setGuiScaledSize(427, 240);
    }

    @Test // I1, K1, N1: the create stick opens the editor, each of its ten tabs builds, Create makes the NPC
    void createStickOpensTheEditorWhoseTabsAllBuildAndCreateMakesTheNpc() {
        TestGame game = TestGame.start();
        Screen editor = newNpc(game, "Ann");
        assertInstanceOf(CreateNpcScreen.class, editor);
        // One set of visible widgets per tab, in TABS order, compared below.
        List<Set<AbstractWidget>> perTab = new ArrayList<>();
        for (String tab : TABS) {
            openTab(editor, tab);
            // After opening, the tab's own button is no longer counted by shows, which marks it as
            // the open tab.
            assertFalse(shows(editor, tab), tab + " is not the open tab");
            ScreenHost.text(editor); // every tab draws
            perTab.add(editor.children().stream().filter(w -> w.visible).collect(Collectors.toSet()));
        }
        // For each tab, removes every widget also visible on any other tab; what remains is drawn
        // only there and must not be empty.
        for (int i = 0; i < TABS.size(); i++) {
            Set<AbstractWidget> own = new HashSet<>(perTab.get(i));
            for (int j = 0; j < TABS.size(); j++) {
                if (j != i) own.removeAll(perTab.get(j));
            }
            assertFalse(own.isEmpty(), TABS.get(i) + " shows no widget of its own");
        }
        openTab(editor, "General"); // back with "<"
        press(editor, "Create");
        // Create closes the editor; the new NPC is then expected to have health 20 without any
        // being set.
        assertNull(game.screen());
        assertEquals(20, npc(game, "Ann").health());
        assertTrue(game.chat().stream().anyMatch(line -> line.contains("Created NPC Ann")));
        game.stop();
    }

    @Test // K1 jobs tab, K20: a PATROL NPC with one route and a BODYGUARD NPC are saved and read back
    void patrolAndBodyguardJobsMadeInTheJobsTabSurviveARestart() {
        TestGame game = TestGame.start();
        // Sent before the editor opens so the patrol screen can list the route as "Wall".
        sendRoute("wall");
        Screen editor = newNpc(game, "Walker");
        openTab(editor, "Jobs");
        chooseJob(editor, "Patrol");
        press(editor, "Add");
        Screen patrol = game.screen();
        assertInstanceOf(EditPatrolSubTypeScreen.class, patrol);
        // Clicking the route label selects it; the message shows what was on screen if it is
        // missing.
        assertTrue(ScreenHost.click(patrol, "Wall"), game.shown());
        press(patrol, "Done");
        press(editor, "Create");

        editor = newNpc(game, "Keeper");
        openTab(editor, "Jobs");
        chooseJob(editor, "Bodyguard");
        press(editor, "Bodyguard Settings");
        Screen guard = game.screen();
        assertInstanceOf(EditBodyguardScreen.class, guard);
        press(guard, "Follow");
        press(guard, "Done");
        // Done on the bodyguard screen returns to the same editor.
        assertEquals(editor, game.screen());
        press(editor, "Create");

        // The reads below go to the restarted game returned here, and the old reference is
        // replaced.
        game = game.restart();
        NpcJobSettings walker = npc(game, "Walker").jobs();
        assertEquals(NpcJobType.PATROL, walker.jobType());
        assertEquals(List.of(NpcPatrolSubType.of("wall")), walker.patrolSubTypes());
        assertEquals(NpcJobType.BODYGUARD, npc(game, "Keeper").jobs().jobType());
        game.stop();
    }

    @Test // K2: a GUI-only patrol NPC with a chunk loader, opened from the edit list and saved unchanged, keeps all
    void editingThroughTheListAndSavingUnchangedKeepsJobsTraitsAndAccess() {
        TestGame game = TestGame.start();
        sendRoute("loop");
        // Built through the API with many non-default settings, then marked GUI-only so the editor
        // may still open it.
        NpcDefinition warden = LunaNpcApi.npcs(game.server).create("Warden", NpcEditAccess.SHARED);
        warden.setTraits(warden.traits().withChunkLoader(true));
        warden.setJobs(NpcJobSettings.patrol(NpcPatrolSubType.of("loop")));
        warden.setModelSettings(NpcModelSettings.of("villager", "plains").withHeadScale(1.5F));
        warden.setEquipment(NpcEquipmentSettings.empty().withMainHand("minecraft:arrow").withOffHand("minecraft:enchanted_book"));
        warden.setMovement(warden.movement().withWalkSpeed(3.5F).withJumpHeight(2.0F).withKnockback(0.25F));
        warden.setCombat(warden.combat().withMelee(warden.combat().melee().withDamage(7.5F).withRange(3.0F))
                .withAggroRange(20.0F).withGiveUpSeconds(30).withRequireLineOfSight(false));
        warden.setSpawn(warden.spawn().withRespawn(10, 20, true).withMaxNearby(3));
        warden.setBossBar(warden.bossBar().withEnabled(true).withColor("red").withCustomName("Gate"));
        warden.setDropSettings(NpcDropSettings.of(2, 5).withDrop(3, "minecraft:arrow", 50.0F));
        warden.setCategory("guards");
        warden.setHealth(40);
        warden.setEditAccess(NpcEditAccess.GUI_ONLY);
        // Snapshot of the settings objects before the edit, compared by equals after the unchanged
        // save.
        List<Object> settings = List.of(warden.traits(), warden.jobs(), warden.modelSettings(), warden.equipment(),
                warden.movement(), warden.combat(), warden.spawn(), warden.bossBar(), warden.dropSettings());
        // An API-only NPC beside it, used to check that the list offers no Edit for it.
        NpcDefinition locked = LunaNpcApi.npcs(game.server).create("Vault", NpcEditAccess.API_ONLY);

        game.useOn(LunaNpcItems.EDIT_NPC, FLOOR);
        Screen list = game.screen();
        assertInstanceOf(NpcListScreen.class, list);
        // Selecting the API-only entry must leave no active Edit button.
        assertTrue(ScreenHost.click(list, "Vault"));
        assertFalse(shows(list, "Edit"), "an API-only NPC cannot be edited");
        assertTrue(ScreenHost.click(list, "Warden"));
        press(list, "Edit");
        Screen editor = game.screen();
        assertInstanceOf(CreateNpcScreen.class, editor);
        // Saved without touching any field.
        press(editor, "Save");

        assertTrue(game.chat().stream().anyMatch(line -> line.contains("Updated NPC Warden")));
        NpcDefinition after = npc(game, "Warden");
        assertEquals(NpcEditAccess.GUI_ONLY, after.editAccess());
        assertTrue(after.traits().chunkLoader());
        assertEquals(settings, List.of(after.traits(), after.jobs(), after.modelSettings(), after.equipment(),
                after.movement(), after.combat(), after.spawn(), after.bossBar(), after.dropSettings()));
        // Category and health are compared together as one list.
        assertEquals(List.of("guards", 40), List.of(after.category(), after.health()));
        // The locked definition's access is unchanged by editing the other NPC.
        assertEquals(NpcEditAccess.API_ONLY, locked.editAccess());
        game.stop();
    }

    @Test // K2, I3: the spawn list filters by category and favourites, and Spawn puts the chosen NPC on the block
    void spawnListFiltersFavouritesAndSpawnsTheChosenNpc() {
        TestGame game = TestGame.start();
        // Two categories and two access modes; the spawn list still offers the API-only Bandit.
        LunaNpcApi.npcs(game.server).create("Miner", NpcEditAccess.SHARED).setCategory("town");
        NpcDefinition bandit = LunaNpcApi.npcs(game.server).create("Bandit", NpcEditAccess.API_ONLY);
        bandit.setCategory("camp");

        game.useOn(LunaNpcItems.SPAWN_NPC, FLOOR);
        Screen list = game.screen();
        // Choosing the camp category hides Miner from the text on screen.
        assertTrue(ScreenHost.click(list, "camp"));
        assertFalse(game.shown().contains("Miner"), game.shown());
        assertTrue(ScreenHost.click(list, "Bandit"));
        press(list, "Favorite");
        // The Favorites filter must still list Bandit after it was marked.
        assertTrue(ScreenHost.click(list, "Favorites"));
        assertTrue(ScreenHost.click(list, "Bandit"));
        press(list, "Spawn");

        // The favourite is stored on the server per player UUID and NPC id.
        assertTrue(LunaNpcApi.npcs(game.server).isFavorite(game.player.getUUID(), bandit.lunaId()));
        // Collects every NPC entity in the overworld; there must be exactly one, the chosen NPC,
        // standing on top of FLOOR.
        List<NpcEntity> spawned = game.server.overworld().getEntities(LunaNpcEntities.NPC, npc -> true);
        assertEquals(1, spawned.size());
        assertEquals(bandit.lunaId(), spawned.get(0).lunaId());
        assertEquals(new BlockPos(0, 64, 0), spawned.get(0).blockPosition());
        game.stop();
    }
}
