/*
 * Turns each NPC dialog action into its server-side effect for one player and one NPC, then passes
 * every action, handled or not, to API listeners through LunaNpcEvents.fireDialogAction. execute
 * is the only entry point. Its switch hands each action type to quest, trade menu, item,
 * bodyguard, command, particle or dialog-progress code, often through the small helpers below. No
 * state is held here: bodyguard lookups go through BodyguardEvents and dialog flags live in
 * DialogProgressManager.
 */
package net.syredor.luna_npc.job;

import java.util.List;

import net.syredor.luna_npc.api.LunaNpcEvents;
import net.syredor.luna_npc.api.NpcBodyguardMode;
import net.syredor.luna_npc.api.NpcBodyguardRelease;
import net.syredor.luna_npc.api.NpcDialogAction;
import net.syredor.luna_npc.api.NpcTradeStack;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.npc.NpcEquipment;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.item.ItemStack;

/**
 * Carries out the server side of NPC dialog actions.
 */
public final class DialogActions {

    private DialogActions() {
    }

    public static void execute(MinecraftServer server, NpcEntity npc, ServerPlayer player,
                               NpcDialogAction action) {
        // Action types without a case here fall through to default, so API listeners are their
        // only effect.
        switch (action.type()) {
            case ASSIGN_QUEST -> QuestEvents.assignQuest(server, player, npc.lunaId(), action.quest());
            case OPEN_TRADE -> LunaNpcMenus.openTradeMenu(player, npc, action.intArg());
            case ATTACK_PLAYER -> npc.forceAttack(player);
            case MOVE_TO_ANCHOR -> npc.moveToAnchor(action.anchor(), action.intArg());
            case SET_RELATION -> setRelation(npc, player, action.flag());
            case GIVE_ITEMS -> giveItems(player, action.items());
            case TAKE_ITEMS -> PlayerItems.take(player, action.items());
            case GIVE_XP -> grantExperience(player, action.intArg());
            case RUN_COMMAND -> runCommand(server, npc, player, action);
            case PARTICLE -> spawnParticles(npc, action.stringArg());
            case SET_FLAG -> setFlag(server, npc, player, action.stringArg(), true);
            case CLEAR_FLAG -> setFlag(server, npc, player, action.stringArg(), false);
            // An intArg of zero or less becomes -1, which giveBodyguard treats as an unlimited
            // hire. For example, intArg 300 hires for 300 seconds and intArg 0 hires without a
            // limit. The guard costs the player nothing, and an NPC whose job is not bodyguard is
            // still spawned but not hired.
            case GIVE_BODYGUARD -> BodyguardEvents.giveBodyguard(
                    server, player, NpcDialogAction.parseLunaId(action.stringArg()),
                    action.intArg() > 0 ? action.intArg() : -1);
            case ORDER_BODYGUARDS -> orderBodyguards(player, action.stringArg());
            default -> {
            }
        }
        // After the built-in reaction, hand the action to API listeners.
        LunaNpcEvents.fireDialogAction(npc, player, action);
    }

    /**
     * Gives the order to every loaded guard hired by this player.
     */
    private static void orderBodyguards(ServerPlayer player, String order) {
        // Only loaded guards still tracked by BodyguardEvents are reached. The order string must
        // exactly match one of the lowercase words below; any other word leaves every guard
        // unchanged.
        for (NpcEntity guard : BodyguardEvents.guardsHiredBy(player.getUUID())) {
            switch (order) {
                case "follow" -> guard.bodyguardController().order(NpcBodyguardMode.FOLLOW);
                case "stay" -> guard.bodyguardController().order(NpcBodyguardMode.STAY);
                case "home" -> guard.bodyguardController().order(NpcBodyguardMode.HOME);
                case "dismiss" -> guard.bodyguardController().release(NpcBodyguardRelease.DISMISSED);
                default -> {
                }
            }
        }
    }

    private static void setRelation(NpcEntity npc, ServerPlayer player, boolean hostile) {
        npc.setRelationHostile(player, hostile);
    }

    /** Grants experience points; non-positive amounts are ignored. */
    private static void grantExperience(ServerPlayer player, int points) {
        if (points > 0) {
            player.giveExperiencePoints(points);
        }
    }

    /** Resolves each listed item through {@link NpcEquipment#resolve} and delivers it with the
     *  configured count. */
    private static void giveItems(ServerPlayer player, List<NpcTradeStack> items) {
        for (NpcTradeStack give : items) {
            ItemStack stack = NpcEquipment.resolve(
                    give.itemId(), give.enchants(), player.level().registryAccess());
            if (stack.isEmpty()) {
                continue; // unknown item id
            }
            // The configured count replaces whatever count the resolved stack had before the stack
            // is delivered.
            stack.setCount(give.count());
            RewardDelivery.give(player, stack);
        }
    }

    private static void runCommand(MinecraftServer server, NpcEntity npc, ServerPlayer player,
                                   NpcDialogAction action) {
        String command = action.stringArg();
        if (command == null || command.isBlank()) {
            return;
        }
        // When flag is true, the command runs as the player with the player's own permissions.
        // Otherwise it runs as the NPC with gamemaster permission and no chat output.
        CommandSourceStack source = action.flag()
                ? player.createCommandSourceStack()
                : npcCommandSource(server, npc);
        // A prefixed command may be written with or without a leading slash.
        server.getCommands().performPrefixedCommand(source, command);
    }

    /**
     * A command source acting as the NPC, with gamemaster permission and suppressed output.
     */
    private static CommandSourceStack npcCommandSource(MinecraftServer server, NpcEntity npc) {
        CommandSourceStack source = server.createCommandSourceStack()
                .withEntity(npc)
                .withPosition(npc.position())
                .withPermission(LevelBasedPermissionSet.GAMEMASTER)
                .withSuppressedOutput();
        // The source takes the NPC's own level only when that level is a ServerLevel; otherwise it
        // keeps the server source's default level.
        return npc.level() instanceof ServerLevel level ? source.withLevel(level) : source;
    }

    /** A small burst of 12 particles over the NPC's head. An unknown or non-simple particle id
     *  falls back to the happy villager particle. */
    private static void spawnParticles(NpcEntity npc, String particleId) {
        if (npc.level() instanceof ServerLevel level) {
            // The burst is centred one block above the NPC's feet, spread 0.4, 0.5 and 0.4 blocks
            // on the x, y and z axes, with speed zero.
            level.sendParticles(parseParticle(particleId), npc.getX(), npc.getY() + 1.0,
                    npc.getZ(), 12, 0.4, 0.5, 0.4, 0.0D);
        }
    }

    private static ParticleOptions parseParticle(String particleId) {
        if (particleId != null && !particleId.isBlank()) {
            Identifier id = Identifier.tryParse(particleId);
            // Only simple particle types are themselves ParticleOptions. A type that needs extra
            // parameters fails this instanceof check, just like an unparsable or unregistered id,
            // and falls through to the default.
            if (id != null && BuiltInRegistries.PARTICLE_TYPE.getOptional(id)
                    .orElse(null) instanceof ParticleOptions options) {
                return options;
            }
        }
        return ParticleTypes.HAPPY_VILLAGER;
    }

    /** Sets or clears a dialog flag for this player and NPC; nothing happens if the player has
     *  no dialog state with the NPC yet. */
    private static void setFlag(MinecraftServer server, NpcEntity npc, ServerPlayer player,
                                String flag, boolean set) {
        if (flag == null || flag.isBlank()) {
            return;
        }
        DialogProgressManager manager = DialogProgressManager.get(server);
        DialogProgressManager.PlayerDialogState state = manager.state(player.getUUID(), npc.lunaId());
        if (state != null) {
            // withFlag yields the changed state, and the change only takes effect once put stores
            // it back under the same player and NPC.
            manager.put(player.getUUID(), npc.lunaId(), state.withFlag(flag, set));
        }
    }
}
