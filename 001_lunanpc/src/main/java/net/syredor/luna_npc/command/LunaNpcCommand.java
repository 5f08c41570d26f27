/*
 * Registers the lunanpc command tree with Fabric and implements its handlers. info reports the
 * installed versions of the mod, Minecraft and the Fabric loader. The bodyguard subcommands
 * assign, dismiss or order selected NPCs whose job is bodyguard, all through forEachGuard, which
 * filters the selection and reports how many changed. When pathfinding debug is enabled, walk and
 * run send every NPC with a given LID towards a position, then time each pathfinding planner on
 * the same start and goal and print the results to the command source.
 */
package net.syredor.luna_npc.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.syredor.luna_npc.LunaNpcConfig;
import net.syredor.luna_npc.api.NpcBodyguardMode;
import net.syredor.luna_npc.api.NpcBodyguardRelease;
import net.syredor.luna_npc.api.NpcJobType;
import net.syredor.luna_npc.entity.LunaNpcEntities;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.pathfinding.NpcPath;
import net.syredor.luna_npc.pathfinding.PathWorldView;
import net.syredor.luna_npc.pathfinding.PathfindingType;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class LunaNpcCommand {
    private LunaNpcCommand() {
    }

    public static void register() {
        // The debug setting is read when this callback fires, not each time a command is used, so
        // it decides whether walk and run exist in the registered tree.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("lunanpc")
                    .then(Commands.literal("info").executes(LunaNpcCommand::showInfo))
                    .then(bodyguardCommand());
            if (LunaNpcConfig.pathfindingDebug()) {
                root.then(moveCommand("walk", false)).then(moveCommand("run", true));
            }
            dispatcher.register(root);
        });
    }

    private static LiteralArgumentBuilder<CommandSourceStack> bodyguardCommand() {
        LiteralArgumentBuilder<CommandSourceStack> order = Commands.literal("order");
        RequiredArgumentBuilder<CommandSourceStack, EntitySelector> orderTargets = Commands.argument("npcs", EntityArgument.entities());
        for (NpcBodyguardMode mode : NpcBodyguardMode.values()) {
            // Adds one literal per bodyguard mode under the npcs argument. Each lambda captures
            // its own loop mode, so every literal orders that mode.
            orderTargets.then(Commands.literal(mode.getSerializedName()).executes(context -> forEachGuard(context, guard -> guard.bodyguardController().order(mode))));
        }
        return Commands.literal("bodyguard")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("assign")
                        .then(Commands.argument("npcs", EntityArgument.entities())
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(context -> assignGuards(context, -1))
                                        .then(Commands.argument("seconds", IntegerArgumentType.integer(0, 360000))
                                                .executes(context -> assignGuards(context, IntegerArgumentType.getInteger(context, "seconds")))))))
                .then(Commands.literal("dismiss")
                        .then(Commands.argument("npcs", EntityArgument.entities())
                                .executes(context -> forEachGuard(context, guard -> guard.bodyguardController().release(NpcBodyguardRelease.DISMISSED)))))
                .then(order.then(orderTargets));
    }

    private static int assignGuards(CommandContext<CommandSourceStack> context, int seconds) throws CommandSyntaxException {
        ServerPlayer owner = EntityArgument.getPlayer(context, "player");
        // The owner's UUID and profile name are resolved once and shared by every guard in the
        // selection.
        return forEachGuard(context, guard -> guard.bodyguardController().hire(owner.getUUID(), owner.getGameProfile().name(), seconds));
    }

    private static int forEachGuard(CommandContext<CommandSourceStack> context, Consumer<NpcEntity> change) throws CommandSyntaxException {
        int count = 0;
        for (Entity selected : EntityArgument.getEntities(context, "npcs")) {
            // Selected entities that are not NPCs, or NPCs with another job, are skipped silently
            // and not counted.
            if (selected instanceof NpcEntity guard && guard.jobSettings().jobType() == NpcJobType.BODYGUARD) {
                change.accept(guard);
                count++;
            }
        }
        // If nothing qualified, the command reports a failure and returns 0, and no change was
        // applied.
        if (count == 0) {
            context.getSource().sendFailure(Component.literal("No bodyguard NPC selected"));
            return 0;
        }
        // Copied into a separate local because count is reassigned, and the lambda can only
        // capture effectively final variables.
        int reached = count;
        // The true flag lets the success message be broadcast to other operators as well as shown
        // to the sender.
        context.getSource().sendSuccess(() -> Component.literal("Updated " + reached + " bodyguard(s)"), true);
        return count;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> moveCommand(String name, boolean run) {
        return Commands.literal(name)
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("lid", LongArgumentType.longArg(0))
                        .then(Commands.literal("here")
                                .executes(context -> moveNpcs(context, context.getSource().getPosition(), run)))
                        .then(Commands.argument("pos", Vec3Argument.vec3())
                                .executes(context -> moveNpcs(context, Vec3Argument.getVec3(context, "pos"), run))));
    }

    private static int moveNpcs(CommandContext<CommandSourceStack> context, Vec3 target, boolean run) {
        long lunaId = LongArgumentType.getLong(context, "lid");
        // Searches only the source's dimension and collects every spawned NPC whose LID equals the
        // argument, so all matches are sent the same move.
        List<? extends NpcEntity> entities = context.getSource().getLevel().getEntities(
                LunaNpcEntities.NPC, candidate -> candidate.lunaId() == lunaId);
        int moving = 0;
        for (NpcEntity entity : entities) {
            // Only a true result from moveTo counts as moving. NPCs whose request returns false
            // still count towards the total shown after the slash.
            if (entity.navigation().moveTo(target, run)) {
                moving++;
            }
        }
        // Checked after the loop, which does nothing on an empty list. A non-empty match can still
        // return 0 when no NPC started moving.
        if (entities.isEmpty()) {
            context.getSource().sendFailure(Component.literal("No spawned NPC with LID " + lunaId + " in this dimension"));
            return 0;
        }
        int count = moving;
        context.getSource().sendSuccess(() -> Component.literal(count + "/" + entities.size()
                + " NPC(s) moving towards " + String.format(Locale.ROOT, "%.1f %.1f %.1f", target.x, target.y, target.z)), false);
        // Only the first match is used for the planner comparison, so its size and traits define
        // the footprint.
        printPlannerComparison(context.getSource(), entities.getFirst(), target);
        return count;
    }

    /**
     * Runs every planner without caps for the first matching NPC's footprint and reports
     * the results. The goal is snapped to standable ground first.
     */
    private static void printPlannerComparison(CommandSourceStack source, NpcEntity entity, Vec3 target) {
        // Built from the NPC's avoided blocks and traits. Swimming is allowed only when the NPC
        // can swim and does not avoid water. Height is the bounding-box height rounded up, at
        // least 1, so 1.8 gives 2.
        PathWorldView world = new PathWorldView(
                entity.level(), entity.movementSettings().avoidedBlocks(), 3, 15, 0,
                entity.traitsSettings().avoidWater(), entity.traitsSettings().avoidLava(),
                entity.traitsSettings().canSwim() && !entity.traitsSettings().avoidWater(),
                Math.max(1, Mth.ceil(entity.getBbHeight())),
                PathWorldView.footprintCells(entity.getBbWidth()),
                entity.traitsSettings().canTraverseDoors());
        // Snap the goal onto real ground so the comparison targets a standable cell.
        double waypointFloor = world.waypointOffset();
        // Shifts x and z by the view's waypoint offset before flooring, mapping a position in
        // waypoint coordinates back to its block column. y is floored without a shift.
        BlockPos targetBlock = BlockPos.containing(target.x - waypointFloor, target.y, target.z - waypointFloor);
        // Integer.MIN_VALUE is the failure value checked below. On failure, no planner runs.
        int groundY = world.snapToGround(targetBlock.getX(), targetBlock.getY(), targetBlock.getZ(), 2, 8);
        if (groundY == Integer.MIN_VALUE) {
            source.sendSuccess(() -> Component.literal(
                    "debug: goal snap failed - no standable spot near the target column")
                    .withStyle(ChatFormatting.RED), false);
            return;
        }
        // The start gets the same offset shift as the goal, so both are in block coordinates.
        BlockPos start = BlockPos.containing(entity.getX() - waypointFloor, entity.getY(), entity.getZ() - waypointFloor);
        BlockPos goal = new BlockPos(targetBlock.getX(), groundY, targetBlock.getZ());
        source.sendSuccess(() -> Component.literal(
                "debug: uncapped planner comparison " + start.toShortString() + " -> " + goal.toShortString())
                .withStyle(ChatFormatting.GRAY), false);
        // Each planner type builds its diagnostic planner and runs it on the same view, start and
        // goal, so the timings are comparable.
        for (PathfindingType type : PathfindingType.values()) {
            long startedAt = System.nanoTime();
            NpcPath path = type.createDiagnosticPlanner().plan(world, start, goal);
            // Converts nanoseconds to milliseconds: 2,500,000 ns prints as 2.5 ms.
            double milliseconds = (System.nanoTime() - startedAt) / 1_000_000.0D;
            // A null path means no path. Otherwise reachedGoal separates a full path, shown in
            // green, from a partial one, shown in yellow. The waypoint count appears only when a
            // path exists.
            String status = path == null ? "no path" : path.reachedGoal() ? "full path" : "partial path";
            ChatFormatting color = path == null ? ChatFormatting.RED : path.reachedGoal() ? ChatFormatting.GREEN : ChatFormatting.YELLOW;
            String detail = path == null ? "" : ", " + path.waypoints().size() + " waypoints";
            // Produces a line such as "  id: partial path, 12 waypoints, 2.5 ms".
            String line = String.format(Locale.ROOT,
                    "  %s: %s%s, %.1f ms", type.id(), status, detail, milliseconds);
            source.sendSuccess(() -> Component.literal(line).withStyle(color), false);
        }
    }

    private static int showInfo(CommandContext<CommandSourceStack> context) {
        String modVersion = installedVersionOf("luna_npc");
        String minecraftVersion = installedVersionOf("minecraft");
        String fabricLoaderVersion = installedVersionOf("fabricloader");
        // Status is OK only when all three lookups found a loaded mod.
        boolean everythingResolved = modVersion != null && minecraftVersion != null && fabricLoaderVersion != null;
        MutableComponent info = Component.empty()
                .append(fieldLine("Current Version", modVersion))
                .append(Component.literal("\n"))
                .append(fieldLine("MC Version", minecraftVersion))
                .append(Component.literal("\n"))
                .append(fieldLine("Fabric Version", fabricLoaderVersion))
                .append(Component.literal("\n"))
                .append(statusLine(everythingResolved));
        // The component is built before the lambda, and false keeps the message to the sender
        // only.
        context.getSource().sendSuccess(() -> info, false);
        return 1;
    }

    private static MutableComponent fieldLine(String label, String value) {
        // A null value, meaning the mod was not found, is shown as Unknown.
        return Component.literal(label + ": ").withStyle(ChatFormatting.WHITE)
                .append(Component.literal(value == null ? "Unknown" : value).withStyle(ChatFormatting.GOLD));
    }

    private static MutableComponent statusLine(boolean everythingResolved) {
        return Component.literal("Status: ").withStyle(ChatFormatting.WHITE)
                .append(Component.literal(everythingResolved ? "OK" : "Failed")
                        .withStyle(everythingResolved ? ChatFormatting.GREEN : ChatFormatting.RED));
    }

    private static String installedVersionOf(String modId) {
        // getModContainer gives an empty Optional when the id is not loaded. That becomes null
        // here, which fieldLine shows as Unknown and showInfo counts as a failed lookup.
        return FabricLoader.getInstance().getModContainer(modId)
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse(null);
    }
}
