package net.syredor.luna_npc.api;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The value object describing an NPC's spawning rules and persistence.
 *
 * <p>Immutable with {@code with...} copy modifiers. Serialized with {@link #CODEC} and
 * sent over the network with {@link #STREAM_CODEC}.
 *
 * <h2>Spawning mechanisms</h2>
 * <ul>
 *   <li><b>Biome weight</b> — {@link #biomeChances}: {@code biome id → integer weight}.
 *       {@link #biomeChance(String)} looks up a biome, or — when {@link #useGlobalBiome}
 *       is on — returns the single {@link #globalBiomeChance} regardless of biome.</li>
 *   <li><b>Zones + zone count</b> — {@link #zoneSpawns} plus the {@link #maxNearby} cap;
 *       see {@link NpcZoneSpawn}.</li>
 *   <li><b>Structure weight</b> — {@link #structureChances}: {@code structure id → weight}.</li>
 * </ul>
 *
 * <h2>Respawn &amp; roaming</h2>
 * A respawn timer in {@code [min, max]} seconds. Roaming is governed by
 * {@link #leaveArea} / {@link #leaveAreaInCombat}.
 *
 * @param respawnEnabled          whether this NPC respawns
 * @param respawnMinSeconds       timer floor in seconds
 * @param respawnMaxSeconds       timer ceiling in seconds, at most {@link #MAX_RESPAWN_SECONDS}
 * @param respawnAtDeath          whether the NPC respawns at its place of death
 * @param naturalSpawnEnabled     whether weighted natural spawning is enabled
 * @param globalBiomeChance       one weight applied to every biome when {@link #useGlobalBiome}
 * @param biomeChances            biome id → integer weight
 * @param structureChances        structure id → weight
 * @param zoneSpawns              per-zone placement rules
 * @param maxNearby               cap on nearby live copies
 * @param minSpawnLight           lowest light at the spawn point, within {@code [0, 15]}
 * @param maxSpawnLight           highest light at the spawn point, within {@code [0, 15]}
 * @param leaveArea               whether the NPC may roam outside its area
 * @param leaveAreaInCombat       whether it may leave the area during combat
 * @param surfaceMode             which surfaces the spawn is valid over, default {@link SurfaceMode#ANYWHERE}
 * @param placedPersistent        whether a placed individual is permanent; default {@code true}
 * @param naturalPersistent       whether a naturally-spawned individual is permanent; default {@code false}
 * @param useGlobalBiome          use the single {@link #globalBiomeChance} for every biome instead of the {@link #biomeChances} map
 * @param airSpawn                air-medium spawning
 * @param waterSpawn              water-medium spawning
 */
public record NpcSpawnSettings(
        boolean respawnEnabled,
        int respawnMinSeconds,
        int respawnMaxSeconds,
        boolean respawnAtDeath,

        // Biome spawning — a weight per biome, not a percentage.
        boolean naturalSpawnEnabled,
        int globalBiomeChance,           // the single weight used when useGlobalBiome is true
        Map<String, Integer> biomeChances,

        // Structure spawning — structure id → weight.
        Map<String, Integer> structureChances,

        List<NpcZoneSpawn> zoneSpawns,

        int maxNearby,                    // cap on nearby live copies
        int minSpawnLight,                // light floor at the spawn point, [0, 15]
        int maxSpawnLight,                // light ceiling at the spawn point, [0, 15]
        boolean leaveArea,                // may the NPC roam outside its area at all
        boolean leaveAreaInCombat,        // may it leave the area during combat
        SurfaceMode surfaceMode,          // surface a spawn is valid over
        boolean placedPersistent,         // is a placed individual permanent
        boolean naturalPersistent,        // is a naturally-spawned individual permanent
        boolean useGlobalBiome,           // true → every biome uses globalBiomeChance, ignoring biomeChances
        NpcAirSpawn airSpawn,
        NpcWaterSpawn waterSpawn
) {

    /**
     * Upper bound for respawnMaxSeconds. Only isValid enforces it; the constructor and the with
     * methods accept larger values.
     */
    public static final int MAX_RESPAWN_SECONDS = 1000;
    /**
     * Top light level. It is also the CODEC default for max_light, so a missing key gives the full
     * band 0–15.
     */
    public static final int MAX_LIGHT = 15;

    /**
     * Weights are sent as VarInts, so a negative weight still round-trips but takes five bytes.
     * The decoded HashMap is then replaced by an unmodifiable copy in the compact constructor.
     */
    private static final StreamCodec<ByteBuf, Map<String, Integer>> WEIGHT_MAP =
            ByteBufCodecs.map(HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.VAR_INT);
    /**
     * Lifts the single-zone codec to a list codec, which writes the element count before the
     * elements.
     */
    private static final StreamCodec<ByteBuf, List<NpcZoneSpawn>> ZONE_LIST =
            NpcZoneSpawn.STREAM_CODEC.apply(ByteBufCodecs.list());

    /**
     * The builder's group takes at most 16 fields, so mapPair packs the 20 components into 16 by
     * pairing light, leave-area, persistence and medium fields. Each pair still reads two flat
     * keys, and a new component needs another pairing. Keys run in a different order from the
     * record (use_global_biome comes before global_biome_weight), so the apply lambda below
     * reorders them and must be kept in step. The optional defaults here must match defaults().
     */
    public static final Codec<NpcSpawnSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("respawn", false).forGetter(NpcSpawnSettings::respawnEnabled),
            Codec.INT.optionalFieldOf("respawn_min_seconds", 30).forGetter(NpcSpawnSettings::respawnMinSeconds),
            Codec.INT.optionalFieldOf("respawn_max_seconds", 60).forGetter(NpcSpawnSettings::respawnMaxSeconds),
            Codec.BOOL.optionalFieldOf("respawn_at_death", false).forGetter(NpcSpawnSettings::respawnAtDeath),
            Codec.BOOL.optionalFieldOf("natural_spawn", false).forGetter(NpcSpawnSettings::naturalSpawnEnabled),
            Codec.BOOL.optionalFieldOf("use_global_biome", false).forGetter(NpcSpawnSettings::useGlobalBiome),
            Codec.INT.optionalFieldOf("global_biome_weight", 0).forGetter(NpcSpawnSettings::globalBiomeChance),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("biome_weights", Map.of())
                    .forGetter(NpcSpawnSettings::biomeChances),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("structure_weights", Map.of())
                    .forGetter(NpcSpawnSettings::structureChances),
            NpcZoneSpawn.CODEC.listOf().optionalFieldOf("zones", List.of()).forGetter(NpcSpawnSettings::zoneSpawns),
            Codec.INT.optionalFieldOf("max_nearby", 0).forGetter(NpcSpawnSettings::maxNearby),
            Codec.mapPair(
                    Codec.INT.optionalFieldOf("min_light", 0),
                    Codec.INT.optionalFieldOf("max_light", MAX_LIGHT))
                    .forGetter(s -> Pair.of(s.minSpawnLight(), s.maxSpawnLight())),
            Codec.mapPair(
                    Codec.BOOL.optionalFieldOf("leave_area", true),
                    Codec.BOOL.optionalFieldOf("leave_area_in_combat", true))
                    .forGetter(s -> Pair.of(s.leaveArea(), s.leaveAreaInCombat())),
            SurfaceMode.CODEC.optionalFieldOf("surface_mode", SurfaceMode.ANYWHERE)
                    .forGetter(NpcSpawnSettings::surfaceMode),
            Codec.mapPair(
                    Codec.BOOL.optionalFieldOf("placed_persistent", true),
                    Codec.BOOL.optionalFieldOf("natural_persistent", false))
                    .forGetter(s -> Pair.of(s.placedPersistent(), s.naturalPersistent())),
            Codec.mapPair(
                    NpcAirSpawn.CODEC.optionalFieldOf("air_spawn", NpcAirSpawn.defaults()),
                    NpcWaterSpawn.CODEC.optionalFieldOf("water_spawn", NpcWaterSpawn.defaults()))
                    .forGetter(s -> Pair.of(s.airSpawn(), s.waterSpawn()))
    ).apply(instance, (respawnEnabled, respawnMinSeconds, respawnMaxSeconds, respawnAtDeath,
                       naturalSpawnEnabled, useGlobalBiome, globalBiomeChance, biomeChances, structureChances, zoneSpawns,
                       maxNearby, lightBand, leaveBand, surfaceMode, persistence, mediums) -> new NpcSpawnSettings(
            respawnEnabled, respawnMinSeconds, respawnMaxSeconds, respawnAtDeath,
            naturalSpawnEnabled, globalBiomeChance, biomeChances, structureChances, zoneSpawns,
            maxNearby, lightBand.getFirst(), lightBand.getSecond(),
            leaveBand.getFirst(), leaveBand.getSecond(), surfaceMode,
            persistence.getFirst(), persistence.getSecond(), useGlobalBiome,
            mediums.getFirst(), mediums.getSecond())));

    /**
     * This field order is the wire format. It follows the record components, not the CODEC keys.
     * Encoder and decoder must list the same fields in the same order, and both ends of the
     * connection must agree.
     */
    public static final StreamCodec<ByteBuf, NpcSpawnSettings> STREAM_CODEC = StreamCodec.<ByteBuf, NpcSpawnSettings>of(
            (buffer, s) -> {
                ByteBufCodecs.BOOL.encode(buffer, s.respawnEnabled());
                ByteBufCodecs.VAR_INT.encode(buffer, s.respawnMinSeconds());
                ByteBufCodecs.VAR_INT.encode(buffer, s.respawnMaxSeconds());
                ByteBufCodecs.BOOL.encode(buffer, s.respawnAtDeath());
                ByteBufCodecs.BOOL.encode(buffer, s.naturalSpawnEnabled());
                ByteBufCodecs.VAR_INT.encode(buffer, s.globalBiomeChance());
                WEIGHT_MAP.encode(buffer, s.biomeChances());
                WEIGHT_MAP.encode(buffer, s.structureChances());
                ZONE_LIST.encode(buffer, s.zoneSpawns());
                ByteBufCodecs.VAR_INT.encode(buffer, s.maxNearby());
                ByteBufCodecs.VAR_INT.encode(buffer, s.minSpawnLight());
                ByteBufCodecs.VAR_INT.encode(buffer, s.maxSpawnLight());
                ByteBufCodecs.BOOL.encode(buffer, s.leaveArea());
                ByteBufCodecs.BOOL.encode(buffer, s.leaveAreaInCombat());
                SurfaceMode.STREAM_CODEC.encode(buffer, s.surfaceMode());
                ByteBufCodecs.BOOL.encode(buffer, s.placedPersistent());
                ByteBufCodecs.BOOL.encode(buffer, s.naturalPersistent());
                // useGlobalBiome is written after the persistence flags, matching its position in
                // the record rather than its place in the CODEC.
                ByteBufCodecs.BOOL.encode(buffer, s.useGlobalBiome());
                NpcAirSpawn.STREAM_CODEC.encode(buffer, s.airSpawn());
                NpcWaterSpawn.STREAM_CODEC.encode(buffer, s.waterSpawn());
            },
            buffer -> new NpcSpawnSettings(
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    WEIGHT_MAP.decode(buffer),
                    WEIGHT_MAP.decode(buffer),
                    ZONE_LIST.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    SurfaceMode.STREAM_CODEC.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    NpcAirSpawn.STREAM_CODEC.decode(buffer),
                    NpcWaterSpawn.STREAM_CODEC.decode(buffer)));

    /**
     * The copies make the collections unmodifiable, which is why the with methods copy into a
     * HashMap or ArrayList before editing. Map.copyOf and List.copyOf throw NullPointerException
     * on a null collection, key, value or element, so a null biome id or weight fails here rather
     * than later.
     */
    public NpcSpawnSettings {
        biomeChances = Map.copyOf(biomeChances);
        structureChances = Map.copyOf(structureChances);
        zoneSpawns = List.copyOf(zoneSpawns);
    }

    /** Defaults: respawn off (timer 30–60s when enabled), no natural spawn,
     *  placed permanent, natural not permanent, no spawn locations, cap 0. */
    public static NpcSpawnSettings defaults() {
        // Positional arguments follow the component order. These values mirror the CODEC's
        // optional-field defaults, so an empty object decodes to the same settings.
        return new NpcSpawnSettings(false, 30, 60, false,
                false, 0, Map.of(), Map.of(), List.of(), 0, 0, MAX_LIGHT, true, true,
                SurfaceMode.ANYWHERE, true, false, false, NpcAirSpawn.defaults(),
                NpcWaterSpawn.defaults());
    }

    /**
     * This is the only modifier that can turn natural spawning off; the biome, structure and zone
     * modifiers all force it back on.
     */
    public NpcSpawnSettings withNaturalSpawn(boolean on) {
        return new NpcSpawnSettings(respawnEnabled, respawnMinSeconds, respawnMaxSeconds, respawnAtDeath,
                on, globalBiomeChance, biomeChances, structureChances, zoneSpawns, maxNearby,
                minSpawnLight, maxSpawnLight, leaveArea, leaveAreaInCombat, surfaceMode, placedPersistent,
                naturalPersistent, useGlobalBiome, airSpawn, waterSpawn);
    }

    /** Sets the single weight used for every biome when {@link #useGlobalBiome} is on, enabling natural spawning. */
    public NpcSpawnSettings withGlobalBiomeChance(int weight) {
        // This also forces naturalSpawnEnabled on, but it leaves useGlobalBiome unchanged. The
        // weight has no effect on biomeChance until withUseGlobalBiome(true).
        return new NpcSpawnSettings(respawnEnabled, respawnMinSeconds, respawnMaxSeconds, respawnAtDeath,
                true, weight, biomeChances, structureChances, zoneSpawns, maxNearby, minSpawnLight,
                maxSpawnLight, leaveArea, leaveAreaInCombat, surfaceMode, placedPersistent, naturalPersistent,
                useGlobalBiome, airSpawn, waterSpawn);
    }

    /** Sets the spawn weight for one biome, enabling natural spawning. */
    public NpcSpawnSettings withBiomeChance(String biomeId, int weight) {
        // The copy is needed because biomeChances is unmodifiable. An existing entry for the id is
        // overwritten.
        Map<String, Integer> next = new HashMap<>(biomeChances);
        next.put(biomeId, weight);
        return new NpcSpawnSettings(respawnEnabled, respawnMinSeconds, respawnMaxSeconds, respawnAtDeath,
                true, globalBiomeChance, next, structureChances, zoneSpawns, maxNearby, minSpawnLight,
                maxSpawnLight, leaveArea, leaveAreaInCombat, surfaceMode, placedPersistent, naturalPersistent,
                useGlobalBiome, airSpawn, waterSpawn);
    }

    /** Sets the spawn weight for one structure, enabling natural spawning. */
    public NpcSpawnSettings withStructureChance(String structureId, int weight) {
        // Same copy-then-put as for biomes; an existing weight for the id is replaced.
        Map<String, Integer> next = new HashMap<>(structureChances);
        next.put(structureId, weight);
        return new NpcSpawnSettings(respawnEnabled, respawnMinSeconds, respawnMaxSeconds, respawnAtDeath,
                true, globalBiomeChance, biomeChances, next, zoneSpawns, maxNearby, minSpawnLight,
                maxSpawnLight, leaveArea, leaveAreaInCombat, surfaceMode, placedPersistent, naturalPersistent,
                useGlobalBiome, airSpawn, waterSpawn);
    }

    /** Adds (replacing any with the same zone id) a zone spawn location. */
    public NpcSpawnSettings withZoneSpawn(NpcZoneSpawn spawn) {
        // Replacement removes the old entry and appends the new one, so a replaced zone moves to
        // the end. Example: [a, b, c] with a new b gives [a, c, b].
        List<NpcZoneSpawn> next = new ArrayList<>(zoneSpawns);
        next.removeIf(z -> z.zoneId().equals(spawn.zoneId()));
        next.add(spawn);
        return new NpcSpawnSettings(respawnEnabled, respawnMinSeconds, respawnMaxSeconds, respawnAtDeath,
                true, globalBiomeChance, biomeChances, structureChances, next, maxNearby, minSpawnLight,
                maxSpawnLight, leaveArea, leaveAreaInCombat, surfaceMode, placedPersistent, naturalPersistent,
                useGlobalBiome, airSpawn, waterSpawn);
    }

    /**
     * The zone is built from raw values; only isValid checks them.
     */
    public NpcSpawnSettings withZoneSpawn(String zoneId, int chance, int maxCount) {
        return withZoneSpawn(new NpcZoneSpawn(zoneId, chance, maxCount));
    }

    /** Enables respawning with the given timer ({@code min}/{@code max} seconds) and at-death setting. */
    public NpcSpawnSettings withRespawn(int minSeconds, int maxSeconds, boolean atDeath) {
        // No range check here. A min above the max, or a max above MAX_RESPAWN_SECONDS, is stored
        // and only rejected by isValid.
        return new NpcSpawnSettings(true, minSeconds, maxSeconds, atDeath, naturalSpawnEnabled,
                globalBiomeChance, biomeChances, structureChances, zoneSpawns, maxNearby,
                minSpawnLight, maxSpawnLight, leaveArea, leaveAreaInCombat, surfaceMode, placedPersistent,
                naturalPersistent, useGlobalBiome, airSpawn, waterSpawn);
    }

    /**
     * A negative cap is stored as given and fails isValid.
     */
    public NpcSpawnSettings withMaxNearby(int max) {
        return new NpcSpawnSettings(respawnEnabled, respawnMinSeconds, respawnMaxSeconds, respawnAtDeath,
                naturalSpawnEnabled, globalBiomeChance, biomeChances, structureChances, zoneSpawns, max,
                minSpawnLight, maxSpawnLight, leaveArea, leaveAreaInCombat, surfaceMode, placedPersistent,
                naturalPersistent, useGlobalBiome, airSpawn, waterSpawn);
    }

    public NpcSpawnSettings withSurfaceMode(SurfaceMode mode) {
        return new NpcSpawnSettings(respawnEnabled, respawnMinSeconds, respawnMaxSeconds, respawnAtDeath,
                naturalSpawnEnabled, globalBiomeChance, biomeChances, structureChances, zoneSpawns, maxNearby,
                minSpawnLight, maxSpawnLight, leaveArea, leaveAreaInCombat, mode, placedPersistent,
                naturalPersistent, useGlobalBiome, airSpawn, waterSpawn);
    }

    /**
     * Values are stored as given, not clamped to [0, MAX_LIGHT]. isValid reports bands such as (5,
     * 3) or (0, 16) as invalid.
     */
    public NpcSpawnSettings withLightBand(int min, int max) {
        return new NpcSpawnSettings(respawnEnabled, respawnMinSeconds, respawnMaxSeconds, respawnAtDeath,
                naturalSpawnEnabled, globalBiomeChance, biomeChances, structureChances, zoneSpawns, maxNearby,
                min, max, leaveArea, leaveAreaInCombat, surfaceMode, placedPersistent, naturalPersistent,
                useGlobalBiome, airSpawn, waterSpawn);
    }

    public NpcSpawnSettings withLeaveArea(boolean roam, boolean roamInCombat) {
        return new NpcSpawnSettings(respawnEnabled, respawnMinSeconds, respawnMaxSeconds, respawnAtDeath,
                naturalSpawnEnabled, globalBiomeChance, biomeChances, structureChances, zoneSpawns, maxNearby,
                minSpawnLight, maxSpawnLight, roam, roamInCombat, surfaceMode, placedPersistent,
                naturalPersistent, useGlobalBiome, airSpawn, waterSpawn);
    }

    public NpcSpawnSettings withPlacedPersistent(boolean persistent) {
        return new NpcSpawnSettings(respawnEnabled, respawnMinSeconds, respawnMaxSeconds, respawnAtDeath,
                naturalSpawnEnabled, globalBiomeChance, biomeChances, structureChances, zoneSpawns,
                maxNearby, minSpawnLight, maxSpawnLight, leaveArea, leaveAreaInCombat, surfaceMode,
                persistent, naturalPersistent, useGlobalBiome, airSpawn, waterSpawn);
    }

    public NpcSpawnSettings withNaturalPersistent(boolean persistent) {
        return new NpcSpawnSettings(respawnEnabled, respawnMinSeconds, respawnMaxSeconds, respawnAtDeath,
                naturalSpawnEnabled, globalBiomeChance, biomeChances, structureChances, zoneSpawns,
                maxNearby, minSpawnLight, maxSpawnLight, leaveArea, leaveAreaInCombat, surfaceMode,
                placedPersistent, persistent, useGlobalBiome, airSpawn, waterSpawn);
    }

    /**
     * The per-biome weights stay in place, so turning this off again restores per-biome lookups.
     */
    public NpcSpawnSettings withUseGlobalBiome(boolean useGlobalBiome) {
        return new NpcSpawnSettings(respawnEnabled, respawnMinSeconds, respawnMaxSeconds, respawnAtDeath,
                naturalSpawnEnabled, globalBiomeChance, biomeChances, structureChances, zoneSpawns,
                maxNearby, minSpawnLight, maxSpawnLight, leaveArea, leaveAreaInCombat, surfaceMode,
                placedPersistent, naturalPersistent, useGlobalBiome, airSpawn, waterSpawn);
    }

    public NpcSpawnSettings withAirSpawn(NpcAirSpawn airSpawn) {
        return new NpcSpawnSettings(respawnEnabled, respawnMinSeconds, respawnMaxSeconds, respawnAtDeath,
                naturalSpawnEnabled, globalBiomeChance, biomeChances, structureChances, zoneSpawns,
                maxNearby, minSpawnLight, maxSpawnLight, leaveArea, leaveAreaInCombat, surfaceMode,
                placedPersistent, naturalPersistent, useGlobalBiome, airSpawn, waterSpawn);
    }

    public NpcSpawnSettings withWaterSpawn(NpcWaterSpawn waterSpawn) {
        return new NpcSpawnSettings(respawnEnabled, respawnMinSeconds, respawnMaxSeconds, respawnAtDeath,
                naturalSpawnEnabled, globalBiomeChance, biomeChances, structureChances, zoneSpawns,
                maxNearby, minSpawnLight, maxSpawnLight, leaveArea, leaveAreaInCombat, surfaceMode,
                placedPersistent, naturalPersistent, useGlobalBiome, airSpawn, waterSpawn);
    }

    // --- Convenience constructors for common configurations ------------------------------------

    /** A natural-spawn NPC weighted for this one biome. */
    public static NpcSpawnSettings naturalInBiome(String biomeId, int chance) {
        // withBiomeChance enables natural spawning, which defaults() leaves off.
        return defaults().withBiomeChance(biomeId, chance);
    }

    /** A natural-spawn NPC at a single zone location. */
    public static NpcSpawnSettings inZone(String zoneId, int chance, int maxCount) {
        // withZoneSpawn likewise enables natural spawning.
        return defaults().withZoneSpawn(zoneId, chance, maxCount);
    }

    /** An NPC that respawns within {@code [min, max]} seconds. */
    public static NpcSpawnSettings respawning(int minSeconds, int maxSeconds, boolean atDeath) {
        return defaults().withRespawn(minSeconds, maxSeconds, atDeath);
    }

    // --- Effective values & validation ---------------------------------------------------------

    /** Effective weight for a biome: the single global weight under {@link #useGlobalBiome},
     *  otherwise the per-biome weight ({@code 0} if absent). */
    public int biomeChance(String biomeId) {
        // Example: with useGlobalBiome on and globalBiomeChance 5, every biome yields 5, even one
        // mapped to 0 in biomeChances. Otherwise an unlisted biome yields 0.
        return useGlobalBiome ? globalBiomeChance : biomeChances.getOrDefault(biomeId, 0);
    }

    /** Every weight is ≥ 0, timer ordered and capped, a light band within [0, 15], zones and mediums valid. */
    public boolean isValid() {
        // Example: 30–60 passes; 60–30 fails on order; 30–1001 fails on the cap. A negative max is
        // caught through min ≥ 0 and max ≥ min.
        if (respawnMinSeconds < 0 || respawnMaxSeconds < respawnMinSeconds
                || respawnMaxSeconds > MAX_RESPAWN_SECONDS) {
            return false;
        }
        // Zero passes for both, so a zero weight or a zero cap is valid.
        if (globalBiomeChance < 0 || maxNearby < 0) {
            return false;
        }
        // A min above MAX_LIGHT, or a negative max, needs no separate check: given the other two
        // bounds, each implies min > max.
        if (minSpawnLight < 0 || maxSpawnLight > MAX_LIGHT || minSpawnLight > maxSpawnLight) {
            return false;
        }
        for (int w : biomeChances.values()) {
            if (w < 0) return false;
        }
        for (int w : structureChances.values()) {
            if (w < 0) return false;
        }
        // Zone validity is delegated to NpcZoneSpawn.isValid, and the first failing zone ends the
        // check.
        for (NpcZoneSpawn zone : zoneSpawns) {
            if (!zone.isValid()) return false;
        }
        // The mediums are checked last, only after every other check has passed.
        return airSpawn.isValid() && waterSpawn.isValid();
    }
}
