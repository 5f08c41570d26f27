package net.syredor.luna_npc.job;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;

/** 창고 상자는 한 번에 하나의 farmer만 점유할 수 있다. 이 레지스트리는 메모리에만 유지되는 잠금 장치다. */
public final class FarmChestClaims {

	/**
	 * Weakly keyed by server, so claims go away with it. Nothing is persisted, so a restart clears
	 * every claim.
	 */
	private static final Map<MinecraftServer, FarmChestClaims> INSTANCES = new WeakHashMap<>();

	private final Map<GlobalPos, UUID> owners = new HashMap<>();

	private FarmChestClaims() {}

	public static FarmChestClaims get(MinecraftServer server) {
		return INSTANCES.computeIfAbsent(server, s -> new FarmChestClaims());
	}

	/** 해당 상자가 점유되지 않았거나 이미 claimer가 점유하고 있으면 true 반환. */
	public boolean isClaimable(GlobalPos pos, UUID claimer) {
		UUID owner = owners.get(pos);
		return owner == null || owner.equals(claimer);
	}

	public void claim(GlobalPos pos, UUID claimer) {
		// Overwrites any current owner; check isClaimable first.
		this.owners.put(pos, claimer);
	}

	public void release(GlobalPos pos, UUID claimer) {
		// Only the current owner can release; other callers are ignored.
		if (claimer.equals(this.owners.get(pos))) {
			this.owners.remove(pos);
		}
	}

	/** 해당 점유자가 점유하고 있던 상자 점유권을 일괄 해제한다. */
	public void releaseAll(UUID claimer) {
		this.owners.values().removeIf(claimer::equals);
	}
}
