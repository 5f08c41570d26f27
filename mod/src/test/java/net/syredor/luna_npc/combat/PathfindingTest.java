/*
 * Checks NPC pathfinding on a running test game. The ground and volume planners are called
 * directly on views over a level where dirt walls and sealed rooms are placed, and spawned NPCs
 * are moved and ticked to see them go round walls, fly and swim. Each test builds its blocks with
 * fill and sealedRoom, then checks routes with solidOnRoute, which looks only at the blocks
 * holding waypoints. One test drives the NPC editor GUI to the pathfinding picker and reads the
 * chosen type back from the NPC manager.
 */
package net.syredor.luna_npc.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ScreenHost;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.syredor.luna_npc.TestGame;
import net.syredor.luna_npc.client.screen.PathfindingPickerScreen;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.item.LunaNpcItems;
import net.syredor.luna_npc.npc.NpcManager;
import net.syredor.luna_npc.pathfinding.NpcPath;
import net.syredor.luna_npc.pathfinding.PathWorldView;
import net.syredor.luna_npc.pathfinding.PathfindingType;
import net.syredor.luna_npc.pathfinding.VolumePlanner;
import net.syredor.luna_npc.pathfinding.VolumeWorldView;

/** P1-P3: NPCs walk and fly around walls; the planners they rest on, over a level with a few blocks. */
class PathfindingTest {
    /**
     * Started once per test instance; JUnit makes a new instance for each test method, so every
     * test starts its own game, and stop below ends it.
     */
    final TestGame game = TestGame.start();
    final ServerLevel level = game.server.overworld();

    @AfterEach
    void stop() {
        game.stop();
    }

    /** Fills the box (inclusive) with dirt. */
    void fill(int x0, int y0, int z0, int x1, int y1, int z1) {
        // betweenClosed hands out one reused mutable position, so each is copied with immutable
        // before it is set; both corners are included, so fill(0, 64, -4, 0, 65, 4) makes a wall 1
        // thick, 2 high and 9 long.
        BlockPos.betweenClosed(new BlockPos(x0, y0, z0), new BlockPos(x1, y1, z1))
                .forEach(pos -> level.setBlockAndUpdate(pos.immutable(), Blocks.DIRT.defaultBlockState()));
    }

    /** A sealed dirt box, 3x3x3 hollow, with its hollow centre at (cx, cy, cz). */
    void sealedRoom(int cx, int cy, int cz) {
        // Solid shell first, then the middle carved out: for centre (10, 64, -10) the dirt spans x
        // 8..12, y 63..67, z -12..-8 and the air spans x 9..11, y 64..66, z -11..-9, so one block
        // of dirt closes each side, the floor and the roof.
        fill(cx - 2, cy - 1, cz - 2, cx + 2, cy + 3, cz + 2);
        BlockPos.betweenClosed(new BlockPos(cx - 1, cy, cz - 1), new BlockPos(cx + 1, cy + 2, cz + 1))
                .forEach(pos -> level.setBlockAndUpdate(pos.immutable(), Blocks.AIR.defaultBlockState()));
    }

    /**
     * True when any waypoint lies in a non-air block; only waypoint blocks are checked, not the
     * cells a straight line between two waypoints crosses.
     */
    boolean solidOnRoute(NpcPath path) {
        return path.waypoints().stream().anyMatch(w -> !level.getBlockState(BlockPos.containing(w)).isAir());
    }

    /**
     * Creates a fresh definition with the given movement type and spawns it at height 64, passing
     * the same block as the last argument.
     */
    NpcEntity npc(double x, double z, String movementType) {
        var def = NpcManager.get(game.server).create(net.syredor.luna_npc.api.NpcEditAccess.SHARED);
        def.setMovement(def.movement().withMovementType(movementType));
        def.setAllianceIds(List.of("neutral")); // no fight with the player
        return NpcEntity.spawn(level, def, net.minecraft.world.entity.EntitySpawnReason.MOB_SUMMONED, x, 64, z, 0,
                BlockPos.containing(x, 64, z));
    }

    @Test // P1: each ground planner goes round a wall and finds no way into a sealed room
    void groundPlannersRouteAroundWallsNotIntoSealedRooms() {
        // The wall runs z -4..4 across the straight line from start (-6, 64, 0) to goal (6, 64,
        // 0), so a path that reaches the goal must detour past one of its ends.
        fill(0, 64, -4, 0, 65, 4);
        sealedRoom(10, 64, -10);
        // Every pathfinding type is checked, each with a new planner and view.
        for (PathfindingType type : PathfindingType.values()) {
            PathWorldView view = new PathWorldView(level, List.of(), 3);
            NpcPath path = type.createPlanner().plan(view, new BlockPos(-6, 64, 0), new BlockPos(6, 64, 0));
            assertTrue(path != null && path.reachedGoal() && !solidOnRoute(path), type + ": " + (path == null ? null : path.waypoints()));
            // The start at x 2 is outside the shell and the goal (10, 64, -10) is its hollow
            // centre; a null path or one that stops short both pass.
            NpcPath sealed = type.createPlanner().plan(new PathWorldView(level, List.of(), 3), new BlockPos(2, 64, -10), new BlockPos(10, 64, -10));
            assertTrue(sealed == null || !sealed.reachedGoal(), type + " reached into a sealed room");
        }
    }

    @Test // P1 (0.2 footprint): a 2-wide body centres on a block corner and needs a 2-wide gap; a 0.6-wide one fits through 1
    void footprintDecidesGapsAndOffset() {
        // The two walls leave only z 0 open at x 0, a gap one block wide and two high.
        fill(0, 64, -16, 0, 65, -1);
        fill(0, 64, 1, 0, 65, 16);
        // The two views differ only in the footprint cell count, derived from a body width of 0.6
        // or 2.0.
        PathWorldView slim = new PathWorldView(level, List.of(), 3, 15, 0, false, true, true, 2, PathWorldView.footprintCells(0.6f), false);
        PathWorldView wide = new PathWorldView(level, List.of(), 3, 15, 0, false, true, true, 2, PathWorldView.footprintCells(2.0f), false);
        // The narrow body keeps waypoints on block centres; the wide one shifts them by half a
        // block onto a corner.
        assertEquals(0.0, slim.waypointOffset());
        assertEquals(0.5, wide.waypointOffset());
        BlockPos start = new BlockPos(-5, 64, 0), goal = new BlockPos(5, 64, 0);
        assertTrue(PathfindingType.ENHANCED.createPlanner().plan(slim, start, goal).reachedGoal());
        NpcPath blocked = PathfindingType.ENHANCED.createPlanner().plan(wide, start, goal);
        assertTrue(blocked == null || !blocked.reachedGoal(), "a 2-wide body squeezed through a 1-wide gap");
        // Clearing z 1 widens the gap to z 0..1, two blocks.
        level.setBlockAndUpdate(new BlockPos(0, 64, 1), Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(0, 65, 1), Blocks.AIR.defaultBlockState());
        // The cell count 2 is passed straight in here instead of through footprintCells.
        PathWorldView widened = new PathWorldView(level, List.of(), 3, 15, 0, false, true, true, 2, 2, false);
        assertTrue(PathfindingType.ENHANCED.createPlanner().plan(widened, start, goal).reachedGoal());
    }

    @Test // P2 rules: the volume planner flies round a wall and finds no way into a sealed room
    void volumePlannerRoutesAroundWallsNotIntoSealedRooms() {
        // Seven blocks high (y 64..70) with start and goal at y 66 mid-wall, so the flight has to
        // leave the straight line.
        fill(0, 64, -3, 0, 70, 3);
        sealedRoom(10, 66, -10);
        for (PathfindingType type : PathfindingType.values()) {
            VolumePlanner planner = type.createVolumePlanner();
            // A new view for each plan call; the planner itself is reused for both plans of a
            // type.
            NpcPath path = planner.plan(new VolumeWorldView(level, List.of(), false, false, 2, 0, 0, 0),
                    new BlockPos(-4, 66, 0), new BlockPos(4, 66, 0));
            assertTrue(path != null && path.reachedGoal() && !solidOnRoute(path), type + ": " + (path == null ? null : path.waypoints()));
            // The goal (10, 66, -10) is the hollow centre of the room built around that point.
            NpcPath sealed = planner.plan(new VolumeWorldView(level, List.of(), false, false, 2, 0, 0, 0),
                    new BlockPos(2, 66, -10), new BlockPos(10, 66, -10));
            assertTrue(sealed == null || !sealed.reachedGoal(), type + " flew into a sealed room");
        }
    }

    @Test // P1: an NPC told to move walks round a wall, never through it, and stops at the goal
    void npcWalksAroundAWall() {
        fill(0, 64, -3, 0, 65, 3);
        NpcEntity walker = npc(-5.5, 0.5, "ground");
        // moveTo must accept the target before any tick runs.
        assertTrue(walker.navigation().moveTo(new Vec3(5.5, 64, 0.5), false));
        boolean inWall = false;
        // At most 400 ticks; the loop ends early once navigation stops, and inWall records whether
        // the NPC's block was ever non-air.
        for (int i = 0; i < 400 && walker.navigation().isNavigating(); i++) {
            game.tick(1);
            inWall |= !level.getBlockState(walker.blockPosition()).isAir();
        }
        assertFalse(inWall, "walked through the wall");
        // Still navigating after 400 ticks fails here; the end point must also lie within 1.6 of
        // the target.
        assertFalse(walker.navigation().isNavigating());
        assertTrue(walker.position().distanceTo(new Vec3(5.5, 64, 0.5)) < 1.6, walker.position().toString());
    }

    /** Clicks the visible, active widget showing exactly this text. */
    static void press(net.minecraft.client.gui.screens.Screen screen, String text) {
        // Takes the first match in children order and clicks its centre; a missing label fails
        // with the list of widgets on the screen.
        var widget = screen.children().stream().filter(w -> w.visible && w.active && w.getMessage().getString().equals(text))
                .findFirst().orElseThrow(() -> new AssertionError(text + " not on " + ScreenHost.widgets(screen)));
        ScreenHost.clickAt(screen, widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
    }

    @Test // P3: the editor's Navigation tab opens the picker, whose choice the created NPC keeps
    void pickerSetsThePathfinding() {
        // Larger GUI size for the editor's layout, set back in the finally block even when an
        // assertion fails.
        Minecraft.getInstance().getWindow().setGuiScaledSize(640, 360);
        try {
            game.useOn(LunaNpcItems.CREATE_NPC, new BlockPos(0, 63, 0));
            var editor = game.screen();
            // Pages the tab bar forward with ">" until the Navigation tab label is visible.
            while (editor.children().stream().noneMatch(w -> w.visible && w.getMessage().getString().equals("Navigation"))) {
                press(editor, ">");
            }
            press(editor, "Navigation");
            // The button labelled with the current pathfinding type must open the picker screen.
            press(editor, "Vanilla");
            assertInstanceOf(PathfindingPickerScreen.class, game.screen());
            game.click("Hierarchical");
            game.click("Select");
            // Select returns to the same editor instance, not a new one.
            assertSame(editor, game.screen());
            press(editor, "Create");
            game.tick(1);
            // This test creates one NPC, so the first one the manager lists is taken as it.
            assertEquals("hierarchical", NpcManager.get(game.server).all().iterator().next().movement().pathfindingType());
        } finally {
            Minecraft.getInstance().getWindow().setGuiScaledSize(427, 240);
        }
    }

    @Test // P2: an air NPC flies over a wall to a point up in the air; a water NPC swims across a pool
    void volumeMoversFlyAndSwim() {
        // Wall y 64..67 with the flight goal at y 69, two blocks above its top.
        fill(0, 64, -3, 0, 67, 3);
        NpcEntity flyer = npc(-5.5, 0.5, "air");
        assertTrue(flyer.navigation().moveTo(new Vec3(5.5, 69, 0.5), false));
        // The pool spans x -12..12, y 58..63, z 8..14, away from the flyer's line at z 0.5; it is
        // placed after the flyer's move is issued.
        BlockPos.betweenClosed(new BlockPos(-12, 58, 8), new BlockPos(12, 63, 14))
                .forEach(pos -> level.setBlockAndUpdate(pos.immutable(), Blocks.WATER.defaultBlockState()));
        NpcEntity swimmer = npc(-10.5, 11.5, "water");
        // npc spawns at height 64, so the swimmer is moved down to y 60 inside the water before
        // its move is issued.
        swimmer.setPos(-10.5, 60, 11.5);
        assertTrue(swimmer.navigation().moveTo(new Vec3(10.5, 60, 11.5), false));
        game.tick(300);
        assertTrue(flyer.position().distanceTo(new Vec3(5.5, 69, 0.5)) < 2.5, flyer.position().toString());
        // Both NPCs are checked after the same 300 ticks; the swimmer passes if it is beyond x 8
        // and still in a water block.
        assertTrue(swimmer.getX() > 8 && level.getBlockState(swimmer.blockPosition()).is(Blocks.WATER), swimmer.position().toString());
    }
}
