/*
 * Registers the /lunanpc command tree through Fabric's command callback. "info" reports the
 * installed versions of the mod, Minecraft and Fabric Loader. When pathfinding debug is enabled,
 * gamemaster-only "walk" and "run" subcommands send every NPC with a given LID in the sender's
 * dimension towards a position. They then run each pathfinding type's diagnostic planner from the
 * first such NPC to a goal near that position, and print each outcome and its time.
 */
package net.syredor.luna_npc.command;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.syredor.luna_npc.LunaNpcConfig;
import net.syredor.luna_npc.entity.LunaNpcEntities;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.pathfinding.NpcPath;
import net.syredor.luna_npc.pathfinding.PathWorldView;
import net.syredor.luna_npc.pathfinding.PathfindingType;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class LunaNpcCommand {
    private LunaNpcCommand() {
    }

    public static void register() {
        // The debug flag is read inside the callback, so it is checked each time the callback
        // fires, not once when register runs.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            var root = Commands.literal("lunanpc")
                    .then(Commands.literal("info")
                            .executes(LunaNpcCommand::showInfo));
            // The direct movement commands are only registered when
            // pathfinding debugging is enabled.
            if (LunaNpcConfig.pathfindingDebug()) {
                root
                        .then(moveCommand("walk", false))
                        .then(moveCommand("run", true));
            }
            dispatcher.register(root);
        });
    }

    /**
     * Both the "here" branch, which uses the sender's position, and the "pos" branch route to
     * moveNpcs with the same run flag. LID must be 0 or more.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> moveCommand(final String name, final boolean run) {
        return Commands.literal(name)
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("lid", LongArgumentType.longArg(0L))
                        .then(Commands.literal("here")
                                .executes(context -> moveNpcs(context,
                                        context.getSource().getPosition(), run)))
                        .then(Commands.argument("pos", Vec3Argument.vec3())
                                .executes(context -> moveNpcs(context,
                                        Vec3Argument.getVec3(context, "pos"), run))));
    }

    private static int moveNpcs(final CommandContext<CommandSourceStack> context, final Vec3 target,
            final boolean run) {
        final long lunaId = LongArgumentType.getLong(context, "lid");
        // Only entities of the NPC type in the sender's level are searched, matched by exact LID.
        final List<? extends NpcEntity> npcs = context.getSource().getLevel().getEntities(
                LunaNpcEntities.NPC, entity -> entity.lunaId() == lunaId);
        // started counts only the NPCs whose navigation accepted the move, so the reply can read
        // 1/3 when two refused.
        int started = 0;
        for (final NpcEntity npc : npcs) {
            if (npc.navigation().moveTo(target, run)) {
                started++;
            }
        }
        // With no match the loop above does nothing, and the command reports failure with result
        // 0.
        if (npcs.isEmpty()) {
            context.getSource().sendFailure(Component.literal("No spawned NPC with LID " + lunaId
                    + " in this dimension"));
            return 0;
        }
        // The lambda below needs an effectively final copy of the counter.
        final int startedFinal = started;
        context.getSource().sendSuccess(() -> Component.literal(startedFinal + "/" + npcs.size()
                + " NPC(s) moving towards " + String.format(Locale.ROOT, "%.1f %.1f %.1f",
                        target.x, target.y, target.z)), false);
        // Only the first matching NPC drives the comparison, so its traits and size shape the
        // world view.
        printPlannerComparison(context.getSource(), npcs.getFirst(), target);
        return startedFinal;
    }

    /**
     * Runs every diagnostic planner over the same world view, start and goal,
     * and reports each result with its timing. The goal snaps to standable
     * ground near the target column first.
     */
    private static void printPlannerComparison(final CommandSourceStack source, final NpcEntity npc,
            final Vec3 target) {
        // The agent fields mirror the NPC's traits and bounding box.
        final PathWorldView world = new PathWorldView(
                npc.level(), npc.movementSettings().avoidedBlocks(),
                3,
                15,
                0,
                npc.traitsSettings().avoidWater(),
                npc.traitsSettings().avoidLava(),
                npc.traitsSettings().canSwim() && !npc.traitsSettings().avoidWater(),
                Math.max(1, Mth.ceil(npc.getBbHeight())),
                Math.max(0, Mth.ceil((npc.getBbWidth() - 1.0F) / 2.0F)),
                npc.traitsSettings().canTraverseDoors());
        // containing floors each coordinate, so 3.7, 64.2, -1.5 becomes 3, 64, -2.
        final BlockPos requested = BlockPos.containing(target);
        final int snapY = world.snapToGround(requested.getX(), requested.getY(), requested.getZ(),
                2, 8);
        // Integer.MIN_VALUE is the snap's failure marker; the error is reported and no planner
        // runs.
        if (snapY == Integer.MIN_VALUE) {
            source.sendSuccess(() -> Component.literal(
                            "debug: goal snap failed - no standable spot near the target column")
                    .withStyle(ChatFormatting.RED), false);
            return;
        }
        final BlockPos start = npc.blockPosition();
        final BlockPos goal = new BlockPos(requested.getX(), snapY, requested.getZ());
        source.sendSuccess(() -> Component.literal("debug: uncapped planner comparison "
                        + start.toShortString() + " -> " + goal.toShortString())
                .withStyle(ChatFormatting.GRAY), false);
        // Each type builds a fresh diagnostic planner over the same world view, start and goal.
        // Only the plan call is timed: 2,500,000 ns divides down to 2.5 ms.
        for (final PathfindingType type : PathfindingType.values()) {
            final long started = System.nanoTime();
            final NpcPath path = type.createDiagnosticPlanner().plan(world, start, goal);
            final double millis = (System.nanoTime() - started) / 1_000_000.0;
            final String verdict;
            final ChatFormatting colour;
            // A null path means none was found. Otherwise reachedGoal separates a complete path
            // from a partial one.
            if (path == null) {
                verdict = "no path";
                colour = ChatFormatting.RED;
            } else if (path.reachedGoal()) {
                verdict = "full path";
                colour = ChatFormatting.GREEN;
            } else {
                verdict = "partial path";
                colour = ChatFormatting.YELLOW;
            }
            // The waypoint count is shown only when a path exists, giving a line such as "  <id>:
            // partial path, 12 waypoints, 2.5 ms".
            final String detail = path == null ? ""
                    : ", " + path.waypoints().size() + " waypoints";
            final String line = String.format(Locale.ROOT, "  %s: %s%s, %.1f ms",
                    type.id(), verdict, detail, millis);
            source.sendSuccess(() -> Component.literal(line).withStyle(colour), false);
        }
    }

    /**
     * Status is OK only when all three versions resolve; any missing one prints as "Unknown" and
     * sets Failed. The command returns 1 either way.
     */
    private static int showInfo(final CommandContext<CommandSourceStack> context) {
        final String modVersion = installedVersionOf("luna_npc");
        final String minecraftVersion = installedVersionOf("minecraft");
        final String fabricVersion = installedVersionOf("fabricloader");
        final boolean ok = modVersion != null && minecraftVersion != null && fabricVersion != null;
        final Component message = Component.empty()
                .append(fieldLine("Current Version", modVersion))
                .append(Component.literal("\n"))
                .append(fieldLine("MC Version", minecraftVersion))
                .append(Component.literal("\n"))
                .append(fieldLine("Fabric Version", fabricVersion))
                .append(Component.literal("\n"))
                .append(statusLine(ok));
        context.getSource().sendSuccess(() -> message, false);
        return 1;
    }

    private static MutableComponent fieldLine(final String label, final String value) {
        return Component.literal(label + ": ").withStyle(ChatFormatting.WHITE)
                .append(Component.literal(value == null ? "Unknown" : value).withStyle(ChatFormatting.GOLD));
    }

    private static MutableComponent statusLine(final boolean ok) {
        return Component.literal("Status: ").withStyle(ChatFormatting.WHITE)
                .append(Component.literal(ok ? "OK" : "Failed")
                        .withStyle(ok ? ChatFormatting.GREEN : ChatFormatting.RED));
    }

    /**
     * Yields null when no container with that id is loaded, which fieldLine then shows as
     * "Unknown".
     */
    private static String installedVersionOf(final String modId) {
        return FabricLoader.getInstance().getModContainer(modId)
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse(null);
    }
}
