/*
 * Runs one dialog action on the server by switching on its type and handing off to quests, the
 * trade menu, NPC movement or hostility, player items and experience, commands, particles, or
 * per-player story flags. Every call then notifies dialog-action listeners. The flag actions write
 * to the same progress store that DialogEvents reads to resume and check conversations.
 */
package net.syredor.luna_npc.job;

import java.util.List;
import java.util.Optional;

import net.syredor.luna_npc.api.LunaNpcEvents;
import net.syredor.luna_npc.api.NpcDialogAction;
import net.syredor.luna_npc.api.NpcTradeStack;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.npc.NpcEquipment;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** 대화 액션을 실행한다. */
public final class DialogActions {

	private DialogActions() {}

	/** 액션 하나를 실행하고, 등록된 리스너에 다이얼로그 액션 이벤트를 통지한다. */
	public static void execute(MinecraftServer server, NpcEntity npc, ServerPlayer player, NpcDialogAction action) {
		switch (action.type()) {
			case ASSIGN_QUEST -> QuestEvents.assignQuest(server, player, npc.lunaId(), action.quest());
			case OPEN_TRADE -> LunaNpcMenus.openTradeMenu(player, npc, action.intArg());
			case ATTACK_PLAYER -> npc.forceAttack(player);
			case MOVE_TO_ANCHOR -> npc.moveToAnchor(action.anchor(), action.intArg());
			case SET_RELATION -> setRelation(npc, player, action.flag());
			case GIVE_ITEMS -> giveItems(player, action.items());
			case TAKE_ITEMS -> takeItems(player, action.items());
			case GIVE_XP -> grantExperience(player, action.intArg());
			case RUN_COMMAND -> runCommand(server, npc, player, action);
			case PARTICLE -> spawnParticles(npc, action.stringArg());
			case SET_FLAG -> setFlag(server, npc, player, action.stringArg(), true);
			case CLEAR_FLAG -> setFlag(server, npc, player, action.stringArg(), false);
			// Types with no case, JUMP among them, do nothing here; DialogEvents.runActions reads
			// the JUMP target itself.
			default -> { }
		}
		// The event fires after the action has taken effect, and also for types that had no case.
		LunaNpcEvents.fireDialogAction(npc, player, action);
	}

	private static void setRelation(NpcEntity npc, ServerPlayer player, boolean hostile) {
		npc.setRelationHostile(player, hostile);
	}

	private static void grantExperience(ServerPlayer player, int intArg) {
		// Zero or negative amounts are ignored, so this action can only add experience.
		if (intArg <= 0) {
			return;
		}
		player.giveExperiencePoints(intArg);
	}

	/**
	 * Stacks are resolved with the registry so enchantments apply, and ids that resolve to an
	 * empty stack are skipped.
	 */
	private static void giveItems(ServerPlayer player, List<NpcTradeStack> items) {
		for (NpcTradeStack give : items) {
			ItemStack stack = NpcEquipment.resolve(give.itemId(), give.enchants(), player.level().registryAccess());
			if (stack.isEmpty()) {
				continue;
			}
			stack.setCount(give.count());
			// Inventory.add shrinks the stack by what fit, so with room for 44 of a 64 request the
			// remaining 20 are dropped at the player.
			player.getInventory().add(stack);
			if (!stack.isEmpty()) {
				player.drop(stack, false);
			}
		}
	}

	/**
	 * Each entry takes up to its count, matching on item type only and scanning slots in order. A
	 * player who holds fewer loses all of them, and nothing fails.
	 */
	private static void takeItems(ServerPlayer player, List<NpcTradeStack> items) {
		Inventory inventory = player.getInventory();
		for (NpcTradeStack take : items) {
			ItemStack resolved = NpcEquipment.resolve(take.itemId());
			if (resolved.isEmpty()) {
				continue;
			}
			int remaining = take.count();
			for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
				ItemStack held = inventory.getItem(slot);
				if (held.isEmpty() || !held.is(resolved.getItem())) {
					continue;
				}
				// With 10 requested and stacks of 4 then 16, the first slot loses 4 and the second
				// loses 6.
				int removed = Math.min(remaining, held.getCount());
				inventory.removeItem(slot, removed);
				remaining -= removed;
			}
		}
	}

	/** 명령을 플레이어 권한 또는 NPC 권한(출력 억제)으로 실행한다. */
	private static void runCommand(MinecraftServer server, NpcEntity npc, ServerPlayer player, NpcDialogAction action) {
		String command = action.stringArg();
		if (command == null || command.isBlank()) {
			return;
		}
		// A true flag runs the command as the player with their own permissions, and false runs it
		// as the NPC.
		CommandSourceStack source = action.flag()
				? player.createCommandSourceStack()
				: npcCommandSource(server, npc);
		server.getCommands().performPrefixedCommand(source, command);
	}

	private static CommandSourceStack npcCommandSource(MinecraftServer server, NpcEntity npc) {
		CommandSourceStack source = server.createCommandSourceStack()
				.withEntity(npc)
				.withPosition(npc.position())
				.withPermission(LevelBasedPermissionSet.GAMEMASTER)
				.withSuppressedOutput();
		return npc.level() instanceof ServerLevel level ? source.withLevel(level) : source;
	}

	private static void spawnParticles(NpcEntity npc, String particleId) {
		if (!(npc.level() instanceof ServerLevel level)) {
			return;
		}
		// Twelve particles are sent one block above the NPC's feet, spread 0.4/0.5/0.4 with zero
		// speed.
		level.sendParticles(parseParticle(particleId), npc.getX(), npc.getY() + 1.0, npc.getZ(), 12, 0.4, 0.5, 0.4, 0.0);
	}

	/** particle id를 ParticleOptions 타입으로 해석하고, 실패하면 행복한 마을 사람 파티클로 대체한다. */
	private static ParticleOptions parseParticle(String particleId) {
		if (particleId != null && !particleId.isBlank()) {
			Identifier id = Identifier.tryParse(particleId);
			if (id != null) {
				Optional<ParticleType<?>> type = BuiltInRegistries.PARTICLE_TYPE.getOptional(id);
				// Only types that are themselves ParticleOptions (the parameterless kind) are
				// used. Types that need extra data fall back below.
				if (type.orElse(null) instanceof ParticleOptions options) {
					return options;
				}
			}
		}
		return ParticleTypes.HAPPY_VILLAGER;
	}

	private static void setFlag(MinecraftServer server, NpcEntity npc, ServerPlayer player, String rawFlag, boolean set) {
		String flag = rawFlag;
		if (flag == null || flag.isBlank()) {
			return;
		}
		DialogProgressManager store = DialogProgressManager.get(server);
		// Flags change only when progress exists. open() creates it before any node action runs.
		DialogProgressManager.PlayerDialogState state = store.state(player.getUUID(), npc.lunaId());
		if (state != null) {
			store.put(player.getUUID(), npc.lunaId(), state.withFlag(flag, set));
		}
	}
}
