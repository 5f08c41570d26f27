/*
 * Drives a player's conversation with a dialog NPC on the server. open() registers the dialog's
 * quests, loads or creates stored progress and enters the saved node. handleChoice() validates a
 * client pick against the server's saved node and enters its target. enterNode() runs node actions
 * through DialogActions, follows JUMP chains, saves the node reached and sends it with its
 * choices. Progress is kept in DialogProgressManager per player and NPC id, and register() hooks
 * player deaths so that store can drop progress not marked to survive them.
 */
package net.syredor.luna_npc.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.syredor.luna_npc.api.NpcDialog;
import net.syredor.luna_npc.api.NpcDialogAction;
import net.syredor.luna_npc.api.NpcDialogActionType;
import net.syredor.luna_npc.api.NpcDialogChoice;
import net.syredor.luna_npc.api.NpcDialogCondition;
import net.syredor.luna_npc.api.NpcDialogNode;
import net.syredor.luna_npc.api.NpcJobType;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.network.DialogChoiceLine;
import net.syredor.luna_npc.network.DialogChoicePayload;
import net.syredor.luna_npc.network.DialogClosePayload;
import net.syredor.luna_npc.network.DialogOpenPayload;
import net.syredor.luna_npc.npc.NpcEquipment;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/**
 * 플레이어와 {@link NpcJobType#DIALOG} NPC의 전체 사이클을 소유한다.
 *
 * <ul>
 *   <li>{@link #open} 은 마지막으로 저장한 노드 자리에서 다시 시작하고, dialog에 부여
 *       가능으로 선언된 모든 퀘스트를 등록한다.</li>
 *   <li>각 노드에 들어갈 때 액션을 순서대로 실행한다({@link #runActions} 참고).</li>
 *   <li>도달한 노드는 플레이어-NPC별로 저장되어 창을 닫았다 다시 열어도 이어진다.</li>
 *   <li>선택지의 조건은 서버에서 다시 검사되므로 클라이언트 조작으로 잠긴 선택지를 건너뛸 수 없다.</li>
 * </ul>
 */
public final class DialogEvents {

	/** 이 거리(블록 단위) 밖의 NPC는 플레이어와의 대화를 계속할 수 없다. */
	private static final double INTERACT_RANGE = 8.0;
	/**
	 * Kept squared so range checks compare against distanceToSqr directly: 8 blocks gives 64.
	 */
	private static final double INTERACT_RANGE_SQUARED = INTERACT_RANGE * INTERACT_RANGE;

	/** 노드가 JUMP 액션으로 연결되는 상황에서 무한 루프를 막기 위한 최대 이동 횟수. */
	private static final int MAX_JUMP_HOPS = 32;

	private DialogEvents() {}

	public static void register() {
		// Only player deaths are handled; other living entities are ignored.
		ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
			if (entity instanceof ServerPlayer player) {
				MinecraftServer server = player.level().getServer();
				if (server != null) {
					DialogProgressManager.get(server).onPlayerDeath(player.getUUID());
				}
			}
		});
	}

	/** NPC 상호작용 진입점. */
	public static void open(ServerPlayer player, NpcEntity npc) {
		MinecraftServer server = player.level().getServer();
		if (server == null) {
			return;
		}
		NpcDialog dialog = npc.jobSettings().dialog();
		// A dialog with no start node opens nothing and touches no quest or progress state.
		if (!dialog.hasStart()) {
			return;
		}
		// Every ASSIGN_QUEST definition in the dialog is registered on each open, not only those
		// on the player's path.
		registerAssignableQuests(server, dialog);
		QuestEvents.ensureQuestBook(server, player);

		npc.beginDialog(player.getUUID());

		DialogProgressManager progress = DialogProgressManager.get(server);
		DialogProgressManager.PlayerDialogState state = progress.state(player.getUUID(), npc.lunaId());
		// First contact starts at the start node with no flags and copies the dialog's two
		// survival settings. Later opens reuse the stored state, so the player resumes where they
		// left off.
		if (state == null) {
			state = new DialogProgressManager.PlayerDialogState(
					dialog.startNodeId(), Set.of(), dialog.storySurvivesNpcDeath(), dialog.storySurvivesPlayerDeath());
			progress.put(player.getUUID(), npc.lunaId(), state);
		}
		enterNode(server, npc, player, dialog, state.currentNodeId());
	}

	private static void registerAssignableQuests(MinecraftServer server, NpcDialog dialog) {
		QuestProgressManager quests = QuestProgressManager.get(server);
		for (NpcDialogNode node : dialog.nodes()) {
			for (NpcDialogAction action : node.actions()) {
				if (action.type() == NpcDialogActionType.ASSIGN_QUEST && !action.quest().questId().isBlank()) {
					quests.putAssignedDef(action.quest());
				}
			}
		}
	}

	/** 수신한 선택 요청을 처리한다. 클라이언트가 보낸 내용은 신뢰하지 않고 서버에서 다시 검사한다. */
	public static void handleChoice(DialogChoicePayload payload, ServerPlayNetworking.Context ctx) {
		ServerPlayer player = ctx.player();
		MinecraftServer server = ctx.server();
		// The NPC is found by id near the player, so payloads for distant, blocked or non-dialog
		// NPCs are dropped.
		NpcEntity npc = resolveNpc(player, payload.lunaId());
		if (npc == null) {
			return;
		}
		NpcDialog dialog = npc.jobSettings().dialog();
		DialogProgressManager progress = DialogProgressManager.get(server);
		DialogProgressManager.PlayerDialogState state = progress.state(player.getUUID(), npc.lunaId());
		if (state == null) {
			return;
		}
		// The index is checked against the node saved on the server, never a node the client
		// names.
		NpcDialogNode current = dialog.nodeById(state.currentNodeId());
		if (current == null) {
			return;
		}
		int index = payload.choiceIndex();
		if (index < 0 || index >= current.choices().size()) {
			return;
		}
		NpcDialogChoice choice = current.choices().get(index);
		// Conditions are evaluated again because items, flags or quests may have changed since
		// sendNode, or the client may send a locked index.
		if (!choicePasses(server, npc, player, choice)) {
			return;
		}
		// A blank target ends the talk and closes the client screen. The saved node stays, so the
		// next open resumes at this node.
		if (choice.targetNodeId().isBlank()) {
			npc.endDialog(player.getUUID());
			ServerPlayNetworking.send(player, new DialogClosePayload(npc.lunaId()));
			return;
		}
		enterNode(server, npc, player, dialog, choice.targetNodeId());
	}

	/** 노드에 들어간다 — JUMP는 단일 지점에서 따라가고(상한 있음), 도달한 노드는 저장 후 전송한다. */
	private static void enterNode(MinecraftServer server, NpcEntity npc, ServerPlayer player,
			NpcDialog dialog, String nodeId) {
		NpcDialogNode node = dialog.nodeById(nodeId);
		if (node == null) {
			// If the start node is also missing, node stays null and nothing runs or is sent.
			node = dialog.nodeById(dialog.startNodeId());
		}
		// A menu opened by an action (OPEN_TRADE) takes the screen, so the node is not sent over it.
		AbstractContainerMenu menu = player.containerMenu;
		int hops = 0;
		while (node != null) {
			// Each node plays its interact sound, runs its actions, plays its trigger sound and is
			// saved, so every node passed by a jump is recorded in turn.
			playNodeSound(npc, node.interactSound());
			String jump = runActions(server, npc, player, node);
			playNodeSound(npc, node.triggerSound());
			saveNode(server, npc, player, node.nodeId());
			// A blank or unknown jump target stops the chain at this node.
			NpcDialogNode next = (jump == null || jump.isBlank()) ? null : dialog.nodeById(jump);
			// hops counts nodes processed, so at most 32 run per entry. In a loop A→B→A… the 32nd
			// node breaks out and is the one sent.
			if (next == null || ++hops >= MAX_JUMP_HOPS) {
				break;
			}
			node = next;
		}
		// The node sent is the last one processed, and its id was saved even when an action's menu
		// suppresses sending.
		if (node != null && player.containerMenu == menu) {
			sendNode(server, npc, player, node);
		}
	}

	/**
	 * Every action runs even after a JUMP, but only the first JUMP's target is returned.
	 */
	private static String runActions(MinecraftServer server, NpcEntity npc, ServerPlayer player, NpcDialogNode node) {
		String jump = null;
		for (NpcDialogAction action : node.actions()) {
			DialogActions.execute(server, npc, player, action);
			if (jump == null && action.type() == NpcDialogActionType.JUMP) {
				jump = action.stringArg();
			}
		}
		return jump;
	}

	private static void saveNode(MinecraftServer server, NpcEntity npc, ServerPlayer player, String nodeId) {
		DialogProgressManager progress = DialogProgressManager.get(server);
		DialogProgressManager.PlayerDialogState state = progress.state(player.getUUID(), npc.lunaId());
		// Writing only on change avoids marking the store dirty on every entry to the same node.
		if (state != null && !state.currentNodeId().equals(nodeId)) {
			progress.put(player.getUUID(), npc.lunaId(), state.withNode(nodeId));
		}
	}

	private static void sendNode(MinecraftServer server, NpcEntity npc, ServerPlayer player, NpcDialogNode node) {
		List<DialogChoiceLine> lines = new ArrayList<>();
		List<NpcDialogChoice> choices = node.choices();
		// Each line keeps the choice's position in node.choices(), so handleChoice indexes the
		// full list. If the first choice is hidden, the second is still sent with index 1.
		for (int index = 0; index < choices.size(); index++) {
			NpcDialogChoice choice = choices.get(index);
			boolean ends = choice.targetNodeId().isBlank();
			if (choicePasses(server, npc, player, choice)) {
				lines.add(new DialogChoiceLine(index, choice.text(), true, ends));
			} else if (!choice.hideWhenLocked()) {
				lines.add(new DialogChoiceLine(index, choice.text(), false, ends));
			}
		}
		ServerPlayNetworking.send(player,
				new DialogOpenPayload(npc.lunaId(), npc.getDisplayName().getString(), node.speakerLine(), lines));
	}

	private static boolean choicePasses(MinecraftServer server, NpcEntity npc, ServerPlayer player,
			NpcDialogChoice choice) {
		// Every condition must pass, so an empty list passes.
		for (NpcDialogCondition condition : choice.conditions()) {
			if (!conditionPasses(server, npc, player, condition)) {
				return false;
			}
		}
		return true;
	}

	private static boolean conditionPasses(MinecraftServer server, NpcEntity npc, ServerPlayer player,
			NpcDialogCondition condition) {
		// The switch expression has no default, so each condition type needs its own case.
		boolean met = switch (condition.type()) {
			case QUEST_COMPLETED -> QuestProgressManager.get(server)
					.hasCompleted(player.getUUID(), condition.stringArg());
			// A count of zero or less still requires at least one item.
			case HAS_ITEM -> countItem(player, condition.stringArg()) >= Math.max(1, condition.intArg());
			case FLAG_SET -> hasFlag(server, npc, player, condition.stringArg());
		};
		// negate flips the result, so negate with an unmet condition passes.
		return condition.negate() != met;
	}

	private static boolean hasFlag(MinecraftServer server, NpcEntity npc, ServerPlayer player, String flag) {
		DialogProgressManager.PlayerDialogState state = DialogProgressManager.get(server)
				.state(player.getUUID(), npc.lunaId());
		return state != null && state.flags().contains(flag);
	}

	private static int countItem(ServerPlayer player, String itemId) {
		// Sums every slot holding the same item type, ignoring components such as enchantments.
		ItemStack resolved = NpcEquipment.resolve(itemId);
		if (resolved.isEmpty()) {
			return 0;
		}
		int total = 0;
		Inventory inv = player.getInventory();
		for (int slot = 0; slot < inv.getContainerSize(); slot++) {
			ItemStack held = inv.getItem(slot);
			if (!held.isEmpty() && held.is(resolved.getItem())) {
				total += held.getCount();
			}
		}
		return total;
	}

	private static NpcEntity resolveNpc(ServerPlayer player, long lunaId) {
		if (!(player.level() instanceof ServerLevel level)) {
			return null;
		}
		// The box search covers a cube around the player's box. The squared-distance check below
		// narrows it to 8 blocks between the two positions.
		AABB search = player.getBoundingBox().inflate(INTERACT_RANGE);
		List<NpcEntity> found = level.getEntitiesOfClass(NpcEntity.class, search,
				npc -> npc.lunaId() == lunaId);
		for (NpcEntity npc : found) {
			if (npc.jobActive() && npc.jobSettings().jobType() == NpcJobType.DIALOG
					&& !npc.isInteractionBlockedFor(player)
					&& player.distanceToSqr(npc) <= INTERACT_RANGE_SQUARED) {
				return npc;
			}
		}
		return null;
	}

	private static void playNodeSound(NpcEntity npc, String id) {
		if (id == null || id.isBlank()) {
			return;
		}
		Identifier soundId = Identifier.tryParse(id);
		if (soundId == null) {
			return;
		}
		// Unparsable or unregistered ids are skipped silently. The null player lets every nearby
		// player hear the sound.
		BuiltInRegistries.SOUND_EVENT.getOptional(soundId).ifPresent(sound ->
				npc.level().playSound(null, npc.getX(), npc.getY(), npc.getZ(),
						sound, SoundSource.NEUTRAL, 1.0F, 1.0F));
	}
}
