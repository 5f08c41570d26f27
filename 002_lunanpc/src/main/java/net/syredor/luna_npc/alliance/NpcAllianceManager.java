package net.syredor.luna_npc.alliance;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.syredor.luna_npc.api.AllianceRegistry;
import net.syredor.luna_npc.api.LunaNpcEvents;
import net.syredor.luna_npc.api.NpcAlliance;
import net.syredor.luna_npc.entity.NpcEntity;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides which alliance an entity belongs to and how alliances relate to each other.
 *
 * <p>NPC entities, non-NPC mobs (by entity-type id) and players (by UUID) are all resolved
 * through one alliance model.
 *
 * <p>State is stored as world {@link SavedData}.
 */
public final class NpcAllianceManager extends SavedData implements AllianceRegistry {

    // ── Built-in alliance ids ──
    /** Fallback alliance for an NPC with no alliance assignment. */
    public static final String CREATURES = "creatures";
    /** Default alliance for every player. */
    public static final String PLAYERS = "players";
    /** Default alliance for NPCs; equals {@link #CREATURES}. */
    public static final String DEFAULT_NPC_ALLIANCE = CREATURES;

    /** Codec version. 0 = pre-alliance save (reseed from the canonical taxonomy); 1 = current. */
    private static final int TAXONOMY_VERSION = 1;

    /** Ids of the built-in (protected) alliances, derived from {@link AllianceTaxonomy}. */
    private static final Set<String> BUILTIN_IDS = AllianceTaxonomy.BUILTINS.stream()
            .map(AllianceTaxonomy.Builtin::id).collect(Collectors.toUnmodifiableSet());

    // ── Persistence ──
    private static final Codec<NpcAllianceManager> CODEC = RecordCodecBuilder.create(inst ->
            inst.group(
                    NpcAlliance.CODEC.listOf().optionalFieldOf("alliances", List.of()).forGetter(m -> List.copyOf(m.alliances.values())),
                    Codec.INT.optionalFieldOf("taxonomy_version", 0).forGetter(m -> m.version)
            ).apply(inst, NpcAllianceManager::new));
    private static final SavedDataType<NpcAllianceManager> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("luna_npc", "alliances"),
            NpcAllianceManager::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);
    private static final Logger LOGGER = LoggerFactory.getLogger("LunaNPC");

    /** All alliances, insertion-ordered (so listing them is stable). */
    private final Map<String, NpcAlliance> alliances = new LinkedHashMap<>();
    private int version;
    private int changeCount;

    /**
     * A brand-new world arrives here through computeIfAbsent with version 0. It therefore runs the
     * reseed path and starts with the full taxonomy and default mob rosters.
     */
    private NpcAllianceManager() {
        this(List.of(), 0);
    }

    /**
     * Codec entry point. A save without "taxonomy_version" decodes as 0 and so takes the reseed
     * branch. Loaded alliances are copied so their lists can be edited in place.
     */
    private NpcAllianceManager(List<NpcAlliance> loaded, int version) {
        for (NpcAlliance a : loaded) alliances.put(a.id(), mutableCopy(a));
        if (version < TAXONOMY_VERSION) {
            // Pre-alliance world (or a future schema bump): reseed from the canonical taxonomy.
            reseedFromTaxonomy();
            setDirty();   // persist the fresh taxonomy so this runs only once
        } else {
            ensureBuiltins();
        }
        // Always stored as the current version, so the next save writes 1 and later loads only top
        // up missing built-ins.
        this.version = TAXONOMY_VERSION;
    }

    public static NpcAllianceManager get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    // ──────────────────────────────────────────────
    // Bootstrapping / migration
    // ──────────────────────────────────────────────

    /** Add any built-in alliance that is missing, seeded from {@link AllianceTaxonomy} without members. */
    private void ensureBuiltins() {
        for (AllianceTaxonomy.Builtin b : AllianceTaxonomy.BUILTINS) {
            if (!alliances.containsKey(b.id())) {
                alliances.put(b.id(), new NpcAlliance(b.id(), b.name(), true,
                        new ArrayList<>(), new ArrayList<>(), new ArrayList<>(b.enemies()), new ArrayList<>(b.mates()), false, "per_npc"));
            }
        }
    }

    /**
     * Re-apply the canonical taxonomy: reset each built-in alliance's mobs/enemies/mates from
     * {@link AllianceTaxonomy}, keeping only the player membership, match-all flag and
     * friendly-fire setting of an existing entry.
     */
    private void reseedFromTaxonomy() {
        for (AllianceTaxonomy.Builtin b : AllianceTaxonomy.BUILTINS) {
            NpcAlliance prev = alliances.get(b.id());
            List<String> players = prev == null ? new ArrayList<>() : new ArrayList<>(prev.memberPlayers());
            boolean matchAll = prev != null && prev.matchAllPlayers();
            String ff = prev == null ? "per_npc" : prev.friendlyFire();
            alliances.put(b.id(), new NpcAlliance(b.id(), b.name(), true,
                    new ArrayList<>(), players, new ArrayList<>(b.enemies()), new ArrayList<>(b.mates()), matchAll, ff));
        }
        // This must run after every built-in has been reset. The built-in mob rosters are then
        // empty, custom alliances keep the types they claim, and alliances.get below can find each
        // built-in target.
        seedDefaultMembership();
    }

    /**
     * Put every registered entity type that no alliance has claimed yet into its default alliance
     * (from {@link AllianceTaxonomy}). Unmapped types go to Neutral, except MISC-category types,
     * which stay ungrouped. Players are skipped.
     */
    private void seedDefaultMembership() {
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            String mobId = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
            // Claimed types are skipped so that no mob type is placed in a second roster alongside
            // a custom alliance that already owns it.
            if ("minecraft:player".equals(mobId) || isMobClaimed(mobId)) continue;
            String allianceId = AllianceTaxonomy.allianceFor(mobId);
            if (allianceId == null) {
                // MISC covers non-creatures such as boats, items and armor stands.
                if (type.getCategory() == MobCategory.MISC) {
                    // MISC types get no roster entry here, but allianceOfMobType and
                    // alliancesOfMobType still resolve them to "neutral" at lookup time.
                    continue;
                }
                allianceId = "neutral";
                LOGGER.info("Unmapped mob {} placed in the Neutral alliance", mobId);
            }
            NpcAlliance taxed = alliances.get(allianceId);
            // If the taxonomy names an alliance that is absent from the map, the type is silently
            // left ungrouped.
            if (taxed != null) taxed.memberMobTypes().add(mobId);
        }
    }

    /** Whether {@code mobTypeId} is already in any alliance's roster. */
    private boolean isMobClaimed(String mobTypeId) {
        for (NpcAlliance a : alliances.values()) {
            if (a.memberMobTypes().contains(mobTypeId)) return true;
        }
        return false;
    }

    // ──────────────────────────────────────────────
    // Read API (also exposed via AllianceRegistry)
    // ──────────────────────────────────────────────

    @Override
    public List<NpcAlliance> all() {
        // Every returned alliance has fresh lists, so editing a result never changes the stored
        // state. Changes must go through the editing methods.
        return alliances.values().stream().map(NpcAllianceManager::mutableCopy).toList();
    }

    @Override
    public NpcAlliance byId(String id) {
        NpcAlliance a = alliances.get(id);
        return a == null ? null : mutableCopy(a);
    }

    public boolean exists(String id) { return alliances.containsKey(id); }

    /** Which alliance an entity belongs to. Unifies NPCs, players and plain mobs. */
    public String allianceIdOf(Entity entity) {
        if (entity instanceof NpcEntity npc) {
            // Only the NPC's first alliance counts here. An id that no longer exists falls back to
            // CREATURES rather than being returned.
            String id = npc.allianceIds().isEmpty() ? CREATURES : npc.allianceIds().get(0);
            return alliances.containsKey(id) ? id : CREATURES;
        }
        if (entity instanceof Player player) return allianceOfPlayer(player.getUUID());
        Identifier key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return allianceOfMobType(key == null ? "" : key.toString());
    }

    /** Which alliance a non-player mob type belongs to (taxonomy fallback, else 'neutral'). */
    @Override
    public String allianceOfMobType(String mobTypeId) {
        for (NpcAlliance a : alliances.values()) {
            if (a.memberMobTypes().contains(mobTypeId)) return a.id();
        }
        // Not in any roster: fall back to the canonical taxonomy.
        String fallback = AllianceTaxonomy.allianceFor(mobTypeId);
        // "neutral" is returned even when no alliance with that id exists, so callers may receive
        // an id that byId cannot resolve.
        return (fallback != null && alliances.containsKey(fallback)) ? fallback : "neutral";
    }

    /** Which alliance a player belongs to, honouring the per-player assignment and matchAllPlayers. */
    @Override
    public String allianceOfPlayer(UUID playerUuid) {
        String uuid = playerUuid.toString();
        // Explicit membership wins over matchAllPlayers. Among several matchAllPlayers alliances,
        // the first in insertion order wins.
        for (NpcAlliance a : alliances.values()) {
            if (a.memberPlayers().contains(uuid)) return a.id();
        }
        for (NpcAlliance a : alliances.values()) {
            if (a.matchAllPlayers()) return a.id();
        }
        // Unassigned player → the player alliance.
        return PLAYERS;
    }

    /** Directional relation of {@code from} toward alliance {@code to}. */
    public NpcAlliance.Relation relation(String fromId, String toId) {
        NpcAlliance from = alliances.get(fromId);
        // An unknown source alliance is neutral toward everything.
        return from == null ? NpcAlliance.Relation.NEUTRAL : from.relationTo(toId);
    }

    /**
     * True if the given alliance has any declared hostility — i.e. it lists an enemy, OR some other
     * alliance lists it as an enemy.
     */
    public boolean hasHostility(String allianceId) {
        NpcAlliance a = alliances.get(allianceId);
        if (a != null && !a.enemies().isEmpty()) return true;
        for (NpcAlliance other : alliances.values()) {
            if (other.enemies().contains(allianceId)) return true;
        }
        return false;
    }

    // ──────────────────────────────────────────────
    // Unified relation — works for any mix of NPCs / players / mobs
    // ──────────────────────────────────────────────

    /**
     * True if either entity's alliances classify the other entity's alliances as an enemy.
     */
    public boolean mutuallyHostile(Entity a, Entity b) {
        // Hostility from one side is enough: a true result does not require both sides to list
        // each other. Each side is judged through classify, so a mate link from the same source
        // alliance cancels its enemy link.
        Set<String> fromA = alliancesOf(a);
        Set<String> fromB = alliancesOf(b);
        for (String allyA : fromA) {
            if (classify(allyA, fromB) == NpcAlliance.Relation.ENEMY) return true;
        }
        for (String allyB : fromB) {
            if (classify(allyB, fromA) == NpcAlliance.Relation.ENEMY) return true;
        }
        return false;
    }

    /**
     * The full set of alliance ids an entity currently belongs to, for relation checks.
     * <ul>
     *   <li>NPC → every alliance in its {@code allianceIds()} (unknown ids map to {@link #CREATURES}).</li>
     *   <li>Player → every alliance it belongs to (its assigned one, the {@code matchAllPlayers}
     *       ones) PLUS the global {@link #PLAYERS} anchor alliance.</li>
     *   <li>Mob → the alliances returned by {@link #alliancesOfMobType}.</li>
     * </ul>
     */
    public Set<String> alliancesOf(Entity entity) {
        if (entity instanceof NpcEntity npc) {
            Set<String> out = new LinkedHashSet<>();
            // Several unknown ids all collapse into a single CREATURES entry because the result is
            // a set.
            for (String id : npc.allianceIds()) out.add(alliances.containsKey(id) ? id : CREATURES);
            return out.isEmpty() ? Set.of(CREATURES) : out;
        }
        if (entity instanceof Player player) return alliancesOfPlayer(player.getUUID());
        Identifier key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return alliancesOfMobType(key == null ? "" : key.toString());
    }

    /** Alliances a player belongs to, plus the global {@link #PLAYERS} anchor. */
    public Set<String> alliancesOfPlayer(UUID playerUuid) {
        String uuid = playerUuid.toString();
        Set<String> out = new LinkedHashSet<>();
        // PLAYERS is always included, even for a player assigned elsewhere. Any enemy or mate rule
        // aimed at PLAYERS therefore applies to every player.
        out.add(PLAYERS);
        for (NpcAlliance a : alliances.values()) {
            if (a.matchAllPlayers() || a.memberPlayers().contains(uuid)) out.add(a.id());
        }
        return out;
    }

    /** Alliances a non-player mob type belongs to (rosters, else its canonical taxonomy fallback). */
    public Set<String> alliancesOfMobType(String mobTypeId) {
        Set<String> out = new LinkedHashSet<>();
        for (NpcAlliance a : alliances.values()) {
            if (a.memberMobTypes().contains(mobTypeId)) out.add(a.id());
        }
        if (out.isEmpty()) {
            String fallback = AllianceTaxonomy.allianceFor(mobTypeId);
            out.add((fallback != null && alliances.containsKey(fallback)) ? fallback : "neutral");
        }
        return out;
    }

    /**
     * Relation of {@code fromAlly} toward a target belonging to the given alliances. Mate beats
     * enemy (if ANY target alliance is a mate → MATE); otherwise ENEMY if any target is an enemy;
     * else NEUTRAL.
     */
    public NpcAlliance.Relation classify(String fromAlly, Set<String> targetAllies) {
        NpcAlliance from = alliances.get(fromAlly);
        if (from == null) return NpcAlliance.Relation.NEUTRAL;
        boolean isMate = false;
        boolean isEnemy = false;
        for (String to : targetAllies) {
            // Because of the else-if, a target listed as both mate and enemy counts only as a
            // mate.
            if (from.mates().contains(to)) isMate = true;
            else if (from.enemies().contains(to)) isEnemy = true;
        }
        if (isMate) return NpcAlliance.Relation.MATE;
        if (isEnemy) return NpcAlliance.Relation.ENEMY;
        return NpcAlliance.Relation.NEUTRAL;
    }

    /** Relation of {@code fromAlly} toward an entity (resolves the target via {@link #alliancesOf}). */
    public NpcAlliance.Relation classify(String fromAlly, Entity target) {
        return classify(fromAlly, alliancesOf(target));
    }

    /**
     * Relation of a set of alliances toward a set of target alliances: MATE as soon as any source
     * alliance sees a mate, otherwise ENEMY if any sees an enemy, else NEUTRAL.
     */
    public NpcAlliance.Relation classify(Set<String> fromAllies, Set<String> targetAllies) {
        boolean enemy = false;
        for (String ally : fromAllies) {
            NpcAlliance.Relation r = classify(ally, targetAllies);
            // Returns early: one source alliance seeing a mate outweighs every other source
            // alliance that sees an enemy.
            if (r == NpcAlliance.Relation.MATE) return NpcAlliance.Relation.MATE;
            if (r == NpcAlliance.Relation.ENEMY) enemy = true;
        }
        return enemy ? NpcAlliance.Relation.ENEMY : NpcAlliance.Relation.NEUTRAL;
    }

    /** Relation of entity {@code a} toward entity {@code b}, based on their alliance sets. */
    public NpcAlliance.Relation classify(Entity a, Entity b) {
        return classify(alliancesOf(a), alliancesOf(b));
    }

    /**
     * Bulk-apply an edited alliance set (the client's save). Replaces the whole registry, scrubs
     * dangling enemy/mate references, sets built-in flags from the id, and restores any built-in
     * that was dropped.
     */
    public void applyAll(List<NpcAlliance> edited) {
        Map<String, NpcAlliance> next = new LinkedHashMap<>();
        for (NpcAlliance a : edited) {
            // Empty ids and repeated ids are dropped, and the first occurrence of an id wins.
            if (a.id().isEmpty() || next.containsKey(a.id())) continue;
            // The cap of 50 counts only edited entries. Built-ins restored by ensureBuiltins
            // afterwards are added on top, so the total can exceed 50.
            if (next.size() >= 50) break;
            // The built-in flag comes from the id alone; the flag sent in the edited entry is
            // ignored.
            boolean builtin = isBuiltinId(a.id());
            next.put(a.id(), new NpcAlliance(a.id(), sanitizeName(a.name()), builtin,
                    new ArrayList<>(a.memberMobTypes()), new ArrayList<>(a.memberPlayers()),
                    new ArrayList<>(a.enemies()), new ArrayList<>(a.mates()),
                    a.matchAllPlayers(), a.friendlyFire()));
        }
        alliances.clear();
        alliances.putAll(next);
        // Built-ins are restored before scrubbing. Otherwise enemy or mate references to a
        // built-in the client left out would be removed as dangling.
        ensureBuiltins();
        scrubRelationships();
        setDirty();
        // Bulk editor save: no single alliance to name, so notify all of them.
        for (String id : alliances.keySet()) LunaNpcEvents.fireAllianceChanged(id);
    }

    /** Remove enemy/mate references to alliances that no longer exist. */
    private void scrubRelationships() {
        for (NpcAlliance a : alliances.values()) {
            a.enemies().removeIf(id -> !alliances.containsKey(id));
            a.mates().removeIf(id -> !alliances.containsKey(id));
        }
    }

    private static boolean isBuiltinId(String id) {
        return BUILTIN_IDS.contains(id);
    }

    private static NpcAlliance mutableCopy(NpcAlliance a) {
        return new NpcAlliance(a.id(), a.name(), a.builtin(),
                new ArrayList<>(a.memberMobTypes()), new ArrayList<>(a.memberPlayers()),
                new ArrayList<>(a.enemies()), new ArrayList<>(a.mates()), a.matchAllPlayers(), a.friendlyFire());
    }

    /**
     * Whether friendly fire is allowed within an alliance: {@code "allow"}/{@code "block"} override
     * the NPC's own setting, while any other value (such as {@code "per_npc"}) defers to it.
     */
    public boolean friendlyFireAllowed(String allyId, boolean npcDefault) {
        NpcAlliance a = alliances.get(allyId);
        if (a == null) return npcDefault;
        // "allow" and "block" override the NPC's own setting. Any other value, including
        // "per_npc", defers to npcDefault.
        return switch (a.friendlyFire()) {
            case "allow" -> true;
            case "block" -> false;
            default      -> npcDefault;
        };
    }

    // ──────────────────────────────────────────────
    // Editing
    // ──────────────────────────────────────────────

    /** Create an alliance; returns it (callers read {@link NpcAlliance#id()} to select it). */
    @Override
    public NpcAlliance create(String name) {
        // The limit counts every alliance, built-ins included.
        if (alliances.size() >= 50) throw new IllegalStateException("Alliance limit of 50 reached");
        String id = freshId(name);
        NpcAlliance a = new NpcAlliance(id, sanitizeName(name), false,
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), false, "per_npc");
        alliances.put(id, a);
        setDirty();
        return a;
    }

    @Override
    public void rename(String allianceId, String name) {
        NpcAlliance a = alliances.get(allianceId);
        if (a == null) return;
        alliances.put(allianceId, a.withName(sanitizeName(name)));
        setDirty();
    }

    /** Delete an alliance and scrub it from every other alliance's relationship lists. */
    @Override
    public void delete(String allianceId) {
        // Built-ins and unknown ids are ignored without any error, so callers cannot tell that
        // nothing was deleted.
        if (isBuiltinId(allianceId) || !alliances.containsKey(allianceId)) return; // protect built-ins
        alliances.remove(allianceId);
        // Other alliances may still list the deleted id as an enemy or mate, so those references
        // are removed here.
        scrubRelationships();
        setDirty();
    }

    /**
     * Replace an alliance's mob member list, and move each of those mobs out of any other alliance
     * (a mob has one alliance). Accepts any id, built-in included.
     */
    @Override
    public void setMemberMobTypes(String allianceId, List<String> mobTypeIds) {
        NpcAlliance a = alliances.get(allianceId);
        if (a == null) return;
        for (NpcAlliance other : alliances.values()) {
            // Only the incoming ids are taken away from other alliances. Types this alliance
            // previously held but that are not in the new list become unclaimed and fall back to
            // the taxonomy at lookup.
            if (other != a) other.memberMobTypes().removeAll(mobTypeIds);
        }
        a.memberMobTypes().clear();
        a.memberMobTypes().addAll(mobTypeIds);
        setDirty();
    }

    /** Replace an alliance's player membership, removing those players from every other alliance. */
    @Override
    public void setMemberPlayers(String allianceId, List<UUID> playerUuids) {
        NpcAlliance a = alliances.get(allianceId);
        if (a == null) return;
        List<String> ids = playerUuids.stream().map(UUID::toString).toList();
        for (NpcAlliance other : alliances.values()) if (other != a) other.memberPlayers().removeAll(ids);
        a.memberPlayers().clear();
        a.memberPlayers().addAll(ids);
        setDirty();
    }

    /**
     * Assign one player to exactly one alliance, removing it from the rest (a player has one
     * alliance). Passing the built-in {@link #PLAYERS} id unassigns it (players are the default
     * membership, so no roster edge is stored).
     */
    @Override
    public void assignPlayer(UUID playerUuid, String allianceId) {
        String uuid = playerUuid.toString();
        // The player is removed from every roster first. An unknown allianceId therefore leaves
        // the player unassigned, resolving to a matchAllPlayers alliance or PLAYERS.
        for (NpcAlliance a : alliances.values()) a.memberPlayers().remove(uuid);
        NpcAlliance target = alliances.get(allianceId);
        // PLAYERS membership is never stored, because it is the default when no roster lists the
        // player.
        if (target != null && !PLAYERS.equals(allianceId)) target.memberPlayers().add(uuid);
        setDirty();
    }

    /** Replace an alliance's enemy list (unknown ids are dropped) and fire an alliance-changed event. */
    @Override
    public void setEnemies(String allianceId, List<String> enemyIds) {
        NpcAlliance a = alliances.get(allianceId);
        if (a != null) {
            a.enemies().clear();
            // Only existing ids are kept, which includes the alliance's own id.
            enemyIds.stream().filter(alliances::containsKey).forEach(a.enemies()::add);
            setDirty();
            LunaNpcEvents.fireAllianceChanged(allianceId);
        }
    }

    /** Replace an alliance's mate list (unknown ids are dropped) and fire an alliance-changed event. */
    @Override
    public void setMates(String allianceId, List<String> mateIds) {
        NpcAlliance a = alliances.get(allianceId);
        if (a != null) {
            a.mates().clear();
            mateIds.stream().filter(alliances::containsKey).forEach(a.mates()::add);
            setDirty();
            LunaNpcEvents.fireAllianceChanged(allianceId);
        }
    }

    /** Set whether every player counts as a member, and fire an alliance-changed event. */
    @Override
    public void setMatchAllPlayers(String allianceId, boolean matchAll) {
        NpcAlliance a = alliances.get(allianceId);
        if (a != null) {
            alliances.put(allianceId, new NpcAlliance(a.id(), a.name(), a.builtin(), a.memberMobTypes(), a.memberPlayers(),
                    a.enemies(), a.mates(), matchAll, a.friendlyFire()));
            setDirty();
            LunaNpcEvents.fireAllianceChanged(allianceId);
        }
    }

    /** Set the friendly-fire rule ("allow", "block" or "per_npc"), and fire an alliance-changed event. */
    @Override
    public void setFriendlyFire(String allianceId, String friendlyFire) {
        NpcAlliance a = alliances.get(allianceId);
        if (a != null) {
            alliances.put(allianceId, new NpcAlliance(a.id(), a.name(), a.builtin(), a.memberMobTypes(), a.memberPlayers(),
                    a.enemies(), a.mates(), a.matchAllPlayers(), friendlyFire));
            setDirty();
            LunaNpcEvents.fireAllianceChanged(allianceId);
        }
    }

    /** How many edits the registry has seen; the network heartbeat sends alliances when it moves. */
    public int changeCount() {
        return changeCount;
    }

    @Override
    public void setDirty() {
        super.setDirty();
        changeCount++;
    }

    /** A new alliance id derived from the name, de-collided against existing ids (built-in ids too). */
    private String freshId(String name) {
        // For example, "Red Team!" becomes "redteam". Non-ASCII letters are stripped too, so a
        // name made only of such characters falls back to "alliance".
        String base = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        if (base.isEmpty()) base = "alliance";
        String id = base;
        int n = 2;
        while (alliances.containsKey(id)) id = base + (n++);
        return id;
    }

    private static String sanitizeName(String rawName) {
        String name = rawName == null ? "" : rawName.strip();
        // Truncation to 24 characters happens after stripping, so surrounding whitespace does not
        // use up the limit.
        if (name.length() > 24) name = name.substring(0, 24);
        // A null or whitespace-only name becomes "Alliance", so a stored name is never empty.
        if (name.isEmpty()) name = "Alliance";
        return name;
    }
}
