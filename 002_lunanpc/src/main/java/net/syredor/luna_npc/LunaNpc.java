/*
 * Fabric calls this entry point at mod startup. It loads the config file and then registers the
 * mod's items, creative tab, entities, chunk loading, menus, networking, event handlers, command,
 * spawner, permission sync and save hook, in that order.
 */
package net.syredor.luna_npc;

import net.fabricmc.api.ModInitializer;
import net.syredor.luna_npc.chunk.NpcChunkLoader;
import net.syredor.luna_npc.combat.ImpactEffects;
import net.syredor.luna_npc.command.LunaNpcCommand;
import net.syredor.luna_npc.entity.LunaNpcEntities;
import net.syredor.luna_npc.item.LunaNpcCreativeTab;
import net.syredor.luna_npc.item.LunaNpcItems;
import net.syredor.luna_npc.item.LunaNpcProjectileItems;
import net.syredor.luna_npc.job.BodyguardEvents;
import net.syredor.luna_npc.job.DialogEvents;
import net.syredor.luna_npc.job.LunaNpcMenus;
import net.syredor.luna_npc.job.QuestEvents;
import net.syredor.luna_npc.network.LunaNpcNetworking;
import net.syredor.luna_npc.permission.PermissionSync;
import net.syredor.luna_npc.spawn.NpcSpawner;

public class LunaNpc implements ModInitializer {
	public static final String MOD_ID = "luna_npc";

	@Override
	public void onInitialize() {
		// The config loads first, so its debug flags are already set when each later initializer
		// below runs.
		LunaNpcConfig.load();
		LunaNpcItems.initialize();
		LunaNpcProjectileItems.initialize();
		LunaNpcCreativeTab.register();
		LunaNpcEntities.initialize();
		NpcChunkLoader.initialize();
		LunaNpcMenus.register();
		LunaNpcNetworking.register();
		QuestEvents.register();
		DialogEvents.register();
		BodyguardEvents.register();
		LunaNpcCommand.register();
		ImpactEffects.register();
		NpcSpawner.register();
		PermissionSync.register();
		// This only adds a server tick listener, so it has no effect until a server starts
		// ticking.
		LunaNpcPersistence.register();
	}
}
