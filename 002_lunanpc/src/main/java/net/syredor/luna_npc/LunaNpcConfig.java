/*
 * Reads three debug switches from luna_npc.json in the Fabric config directory into static flags,
 * which the getters return. Each flag reads false until load has run.
 */
package net.syredor.luna_npc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class LunaNpcConfig {
	private static boolean pathfindingDebug;
	private static boolean spawnDebug;
	private static boolean combatDebug;

	private LunaNpcConfig() {
	}

	public static boolean pathfindingDebug() {
		return pathfindingDebug;
	}

	public static boolean spawnDebug() {
		return spawnDebug;
	}

	public static boolean combatDebug() {
		return combatDebug;
	}

	public static void load() {
		Path file = FabricLoader.getInstance().getConfigDir().resolve("luna_npc.json");
		try {
			// A missing file is written with every switch off, and the method returns at once, so
			// the flags keep their current values.
			if (!Files.exists(file)) {
				JsonObject defaults = new JsonObject();
				defaults.addProperty("pathfinding_debug", false);
				defaults.addProperty("spawn_debug", false);
				defaults.addProperty("combat_debug", false);
				Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(defaults));
				return;
			}
			JsonObject json = new Gson().fromJson(Files.readString(file), JsonObject.class);
			// A flag is true only when the parsed object exists, has the key and that value reads
			// as true. An empty file parses to null, so all three flags become false.
			pathfindingDebug = json != null && json.has("pathfinding_debug") && json.get("pathfinding_debug").getAsBoolean();
			spawnDebug = json != null && json.has("spawn_debug") && json.get("spawn_debug").getAsBoolean();
			combatDebug = json != null && json.has("combat_debug") && json.get("combat_debug").getAsBoolean();
		} catch (IOException | RuntimeException brokenConfig) {
			pathfindingDebug = false;
			spawnDebug = false;
			combatDebug = false;
		}
	}
}
