/*
 * Holds a fixed set of twelve built-in alliances and a lookup from namespaced vanilla entity ids
 * to one of those alliance ids. BUILTINS stores each alliance's enemies and mates as plain strings
 * that name other built-in ids. The entity map is filled once when the class loads, through assign
 * calls, and after that it is only read through allianceFor.
 */
package net.syredor.luna_npc.alliance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Built-in alliance layer: named alliance groups with their enemies and mates, plus a
 * mapping from vanilla entity ids to a built-in alliance.
 */
public final class AllianceTaxonomy {
	/**
	 * This equals the id of the neutral built-in entry.
	 */
	public static final String FALLBACK_ALLIANCE = "neutral";

	/**
	 * Enemy and mate lists are one-directional as stored: nether names players as an enemy, while
	 * players lists no enemies at all.
	 */
	public record Builtin(String id, String name, List<String> enemies, List<String> mates) {
	}

	/**
	 * Only golems has mates, and bosses lists every one of the other eleven built-in ids as an
	 * enemy.
	 */
	public static final List<Builtin> BUILTINS = List.of(
		new Builtin("players", "Players", List.of(), List.of()),
		new Builtin("villagers", "Villagers", List.of(), List.of()),
		new Builtin("animals", "Animals", List.of(), List.of()),
		new Builtin("aquatic", "Aquatic", List.of(), List.of()),
		new Builtin("undead", "Undead", List.of("players", "villagers", "golems"), List.of()),
		new Builtin("creatures", "Monsters", List.of("players", "villagers", "golems"), List.of()),
		new Builtin("illagers", "Illagers", List.of("players", "villagers", "golems"), List.of()),
		new Builtin("nether", "Nether", List.of("players"), List.of()),
		new Builtin("golems", "Golems", List.of("undead", "creatures", "illagers", "nether"), List.of("villagers", "players")),
		new Builtin("bosses", "Bosses", List.of("players", "villagers", "animals", "aquatic", "undead", "creatures", "illagers", "nether", "golems", "neutral", "decoration"), List.of()),
		new Builtin("neutral", "Neutral", List.of(), List.of()),
		new Builtin("decoration", "Decoration", List.of(), List.of()));

	private static final Map<String, String> ENTITY_ALLIANCE = buildEntityMap();

	private AllianceTaxonomy() {
	}

	/** Built-in alliance for a vanilla entity id ("minecraft:zombie"), or null for unknown ids. */
	public static String allianceFor(String entityId) {
		// Keys carry the minecraft: namespace, so "minecraft:zombie" returns "undead". A bare
		// "zombie", an id from another namespace, or "minecraft:player" returns null, because no
		// entity is mapped to players.
		return ENTITY_ALLIANCE.get(entityId);
	}

	private static Map<String, String> buildEntityMap() {
		Map<String, String> map = new HashMap<>();
		assign(map, "villagers", "villager", "wandering_trader");
		assign(map, "animals", "armadillo", "bee", "camel", "cat", "chicken", "cow",
			"donkey", "fox", "frog", "goat", "horse", "llama", "mooshroom", "mule", "ocelot",
			"panda", "parrot", "pig", "polar_bear", "rabbit", "sheep", "sniffer",
			"trader_llama", "wolf");
		assign(map, "aquatic", "axolotl", "cod", "dolphin", "glow_squid", "nautilus",
			"pufferfish", "salmon", "squid", "tadpole", "tropical_fish", "turtle");
		assign(map, "undead", "bogged", "camel_husk", "drowned", "giant", "husk", "parched",
			"phantom", "skeleton", "stray", "wither_skeleton", "zoglin", "zombie",
			"zombie_nautilus", "zombie_villager", "zombified_piglin");
		assign(map, "creatures", "breeze", "cave_spider", "creaking", "creeper", "elder_guardian",
			"enderman", "endermite", "guardian", "killer_bunny", "shulker", "silverfish",
			"slime", "spider", "vex");
		assign(map, "illagers", "evoker", "illusioner", "pillager", "ravager", "vindicator", "witch");
		assign(map, "nether", "blaze", "ghast", "hoglin", "magma_cube", "piglin", "piglin_brute", "sulfur_cube");
		assign(map, "golems", "copper_golem", "iron_golem", "snow_golem");
		assign(map, "bosses", "ender_dragon", "warden", "wither");
		assign(map, "neutral", "allay", "bat", "happy_ghast", "strider", "skeleton_horse", "zombie_horse");
		assign(map, "decoration", "armor_stand", "mannequin");
		return map;
	}

	private static void assign(Map<String, String> map, String allianceId, String... entityIds) {
		for (String entityId : entityIds) {
			// put overwrites, so a name listed under two alliances keeps the alliance assigned
			// later in buildEntityMap.
			map.put("minecraft:" + entityId, allianceId);
		}
	}
}
