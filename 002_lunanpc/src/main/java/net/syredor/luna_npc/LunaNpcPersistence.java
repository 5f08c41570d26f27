/*
 * Batches saves for the mod's nine data managers. A server tick listener counts down, and every
 * 200 ticks it asks the managers whether they are dirty, scheduling one save of the server's data
 * storage if any of them is.
 */
package net.syredor.luna_npc;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.syredor.luna_npc.alliance.NpcAllianceManager;
import net.syredor.luna_npc.job.DialogProgressManager;
import net.syredor.luna_npc.job.JobStockManager;
import net.syredor.luna_npc.job.QuestProgressManager;
import net.syredor.luna_npc.npc.NpcManager;
import net.syredor.luna_npc.permission.PermissionLogManager;
import net.syredor.luna_npc.permission.StickPermissionManager;
import net.syredor.luna_npc.spawn.NpcRespawnManager;
import net.syredor.luna_npc.zone.ZoneManager;
import net.minecraft.server.MinecraftServer;

/**
 * Periodically polls each manager's dirty flag and schedules a single {@code scheduleSave()}
 * only when something actually changed.
 */
public final class LunaNpcPersistence {
	/**
	 * This is 200 ticks, which is 10 seconds at the normal 20 ticks per second.
	 */
	private static final int FLUSH_INTERVAL_TICKS = 20 * 10;

	private static int ticksUntilFlush = FLUSH_INTERVAL_TICKS;

	private LunaNpcPersistence() {
	}

	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register((ServerTickEvents.EndTick) LunaNpcPersistence::tick);
	}

	private static void tick(MinecraftServer server) {
		// Pre-decrement: starting from 200, calls 1 through 199 return here and the 200th reaches
		// 0, so the check runs once every 200 ticks.
		if (--ticksUntilFlush > 0) {
			return;
		}
		ticksUntilFlush = FLUSH_INTERVAL_TICKS;
		if (hasUnsavedChanges(server)) {
			server.getDataStorage().scheduleSave();
		}
	}

	private static boolean hasUnsavedChanges(MinecraftServer server) {
		// The || chain stops at the first dirty manager, so the managers after it are not fetched
		// or asked on that pass.
		return NpcManager.get(server).isDirty()
			|| ZoneManager.get(server).isDirty()
			|| NpcAllianceManager.get(server).isDirty()
			|| NpcRespawnManager.get(server).isDirty()
			|| JobStockManager.get(server).isDirty()
			|| QuestProgressManager.get(server).isDirty()
			|| DialogProgressManager.get(server).isDirty()
			|| StickPermissionManager.get(server).isDirty()
			|| PermissionLogManager.get(server).isDirty();
	}
}
