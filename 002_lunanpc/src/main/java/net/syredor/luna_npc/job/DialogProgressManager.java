/*
 * Persists dialog progress as server saved data in a map from player UUID to NPC id to a
 * PlayerDialogState. That state holds the current node, the story flags and two death-survival
 * switches. Callers read with state() and replace whole immutable states with put(), which marks
 * the data for saving. reset() and the death handlers remove entries and drop players left with no
 * NPC entries.
 */
package net.syredor.luna_npc.job;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * 플레이어-NPC 쌍별 대화 진행 데이터 저장소다 — 마지막으로 도달한 노드와 스토리 플래그를
 * 저장하며, NPC나 플레이어가 죽을 때 진행 데이터를 유지할지 여부를 상태마다 지닌다.
 */
public final class DialogProgressManager extends SavedData {

	/**
	 * UUIDs and NPC ids are encoded as strings so they can act as map keys in the saved form.
	 */
	private static final Codec<UUID> UUID_STRING_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);
	private static final Codec<Long> LONG_STRING_CODEC = Codec.STRING.xmap(Long::parseLong, String::valueOf);

	/**
	 * {@code survivesNpcDeath}/{@code survivesPlayerDeath}는 대화를 처음 시작할 때 대화 설정에서
	 * 복사해 둔 값이다. {@link DialogProgressManager#onNpcDeath}와
	 * {@link DialogProgressManager#onPlayerDeath}는 이 값을 보고 상태를 지운다.
	 */
	public record PlayerDialogState(String currentNodeId, Set<String> flags, boolean survivesNpcDeath,
			boolean survivesPlayerDeath) {

		/**
		 * Missing fields decode as an empty node, no flags, false for surviving NPC death and true
		 * for surviving player death. Flags are written as a list.
		 */
		public static final Codec<PlayerDialogState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
						Codec.STRING.optionalFieldOf("node", "").forGetter(PlayerDialogState::currentNodeId),
						Codec.STRING.listOf().optionalFieldOf("flags", List.of()).forGetter(state -> List.copyOf(state.flags())),
						Codec.BOOL.optionalFieldOf("survive_npc_death", false).forGetter(PlayerDialogState::survivesNpcDeath),
						Codec.BOOL.optionalFieldOf("survive_player_death", true).forGetter(PlayerDialogState::survivesPlayerDeath))
				.apply(instance, (node, flags, sNpc, sPlayer) -> new PlayerDialogState(node, new HashSet<>(flags), sNpc, sPlayer)));

		public PlayerDialogState {
			// Set.copyOf leaves an unmodifiable set, so flags change only through withFlag. It
			// throws on a null set or a null element.
			flags = Set.copyOf(flags);
		}

		public PlayerDialogState withNode(String nodeId) {
			return new PlayerDialogState(nodeId, flags, survivesNpcDeath, survivesPlayerDeath);
		}

		/**
		 * Returns a new state, and adding a present flag or removing an absent one leaves the set
		 * equal.
		 */
		public PlayerDialogState withFlag(String flag, boolean set) {
			Set<String> next = new HashSet<>(flags);
			if (set) {
				next.add(flag);
			} else {
				next.remove(flag);
			}
			return new PlayerDialogState(currentNodeId, next, survivesNpcDeath, survivesPlayerDeath);
		}
	}

	private static final Codec<Map<Long, PlayerDialogState>> BY_NPC =
			Codec.unboundedMap(LONG_STRING_CODEC, PlayerDialogState.CODEC);
	/**
	 * The whole store is one optional field, progress, so data without it decodes to an empty
	 * store.
	 */
	private static final Codec<DialogProgressManager> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.unboundedMap(UUID_STRING_CODEC, BY_NPC)
					.optionalFieldOf("progress", Map.of())
					.forGetter(DialogProgressManager::copyOut)
	).apply(instance, DialogProgressManager::new));
	/**
	 * The no-argument constructor supplies an empty store when nothing has been saved yet.
	 */
	private static final SavedDataType<DialogProgressManager> TYPE =
			new SavedDataType<>(
					Identifier.fromNamespaceAndPath("luna_npc", "dialog_progress"),
					DialogProgressManager::new,
					CODEC,
					DataFixTypes.SAVED_DATA_COMMAND_STORAGE
			);

	private final Map<UUID, Map<Long, PlayerDialogState>> byPlayer = new HashMap<>();

	private DialogProgressManager() {}

	private DialogProgressManager(Map<UUID, Map<Long, PlayerDialogState>> loaded) {
		// Inner maps are copied into HashMaps owned here so put, reset and the death handlers can
		// mutate them.
		loaded.forEach((uuid, byNpc) -> this.byPlayer.put(uuid, new HashMap<>(byNpc)));
	}

	/**
	 * Players with no entries are left out, and each inner map is snapshotted for encoding.
	 */
	private Map<UUID, Map<Long, PlayerDialogState>> copyOut() {
		Map<UUID, Map<Long, PlayerDialogState>> out = new HashMap<>();
		this.byPlayer.forEach((uuid, byNpc) -> {
			if (!byNpc.isEmpty()) {
				out.put(uuid, Map.copyOf(byNpc));
			}
		});
		return out;
	}

	public static DialogProgressManager get(MinecraftServer server) {
		return server.getDataStorage().computeIfAbsent(TYPE);
	}

	/**
	 * Returns null when the player or the pair has no progress, which callers treat as not
	 * started.
	 */
	public PlayerDialogState state(UUID player, long npcId) {
		Map<Long, PlayerDialogState> byNpc = this.byPlayer.get(player);
		return byNpc == null ? null : byNpc.get(npcId);
	}

	public void put(UUID player, long npcId, PlayerDialogState state) {
		this.byPlayer.computeIfAbsent(player, p -> new HashMap<>()).put(npcId, state);
		// Marks dirty on every call, even when an equal state replaces the old one.
		setDirty();
	}

	public void reset(UUID player, long npcId) {
		Map<Long, PlayerDialogState> byNpc = this.byPlayer.get(player);
		// Marks dirty only when an entry was actually removed.
		if (byNpc != null && byNpc.remove(npcId) != null) {
			if (byNpc.isEmpty()) {
				this.byPlayer.remove(player);
			}
			setDirty();
		}
	}

	/** NPC가 죽으면, NPC 사망 후에도 유지하도록 설정되지 않은 플레이어들의 진행 데이터를 지운다. */
	public void onNpcDeath(long npcId) {
		boolean changed = false;
		// The explicit iterator lets empty player maps be removed during the loop. An
		// already-empty map is pruned too, but only a removed entry marks the data dirty.
		Iterator<Map<Long, PlayerDialogState>> players = this.byPlayer.values().iterator();
		while (players.hasNext()) {
			Map<Long, PlayerDialogState> byNpc = players.next();
			PlayerDialogState state = byNpc.get(npcId);
			if (state != null && !state.survivesNpcDeath()) {
				byNpc.remove(npcId);
				changed = true;
			}
			if (byNpc.isEmpty()) {
				players.remove();
			}
		}
		if (changed) {
			setDirty();
		}
	}

	/** 플레이어가 죽으면, 플레이어 사망 후에도 유지하도록 설정되지 않은 모든 NPC 진행 데이터를 지운다. */
	public void onPlayerDeath(UUID player) {
		Map<Long, PlayerDialogState> byNpc = this.byPlayer.get(player);
		if (byNpc == null) {
			return;
		}
		// removeIf is true only if some state was removed, so players whose states all survive
		// cause no save.
		if (byNpc.values().removeIf(state -> !state.survivesPlayerDeath())) {
			if (byNpc.isEmpty()) {
				this.byPlayer.remove(player);
			}
			setDirty();
		}
	}
}
