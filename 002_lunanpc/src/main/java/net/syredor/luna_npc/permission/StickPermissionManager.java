/*
 * Holds the stick grant table in two EnumMaps keyed by stick, one for direct player UUIDs and one
 * for alliance ids. These are converted to and from a per-stick Grant record for saving. Loading
 * copies each stored list into an insertion-ordered set, and saving goes through snapshot. Each
 * successful grant or revoke runs changed, which marks the data dirty and fires the
 * permission-changed event; calls that change nothing do neither.
 */
package net.syredor.luna_npc.permission;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.syredor.luna_npc.api.LunaNpcEvents;
import net.syredor.luna_npc.api.LunaStick;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Grants for the stick family, persisted as a <em>single saved-data file</em>
 * holding the whole grant table.
 *
 * A grant is an allow-list: having no entry for a stick, or an empty one,
 * means nothing but admins (see {@link PermissionService#isAdmin}) can use it.
 */
public final class StickPermissionManager extends SavedData {

    /** One stick's allow-list: who is granted directly and through an alliance. */
    private record Grant(List<UUID> players, List<String> alliances) {
        /**
         * Both lists are optional and default to empty, so an entry holding only players or only
         * alliances still decodes.
         */
        static final Codec<Grant> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUIDUtil.CODEC.listOf().optionalFieldOf("players", List.of()).forGetter(Grant::players),
                Codec.STRING.listOf().optionalFieldOf("alliances", List.of()).forGetter(Grant::alliances)
        ).apply(instance, Grant::new));
    }

    /**
     * A missing "grants" field decodes to an empty table.
     */
    private static final Codec<StickPermissionManager> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.unboundedMap(LunaStick.CODEC, Grant.CODEC)
                    .optionalFieldOf("grants", Map.of())
                    .forGetter(StickPermissionManager::snapshot)
    ).apply(instance, StickPermissionManager::new));

    private static final SavedDataType<StickPermissionManager> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("luna_npc", "permissions"),
            StickPermissionManager::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    /**
     * A stick may have no key or an empty set; both mean no grants, so readers must handle null.
     */
    private final Map<LunaStick, Set<UUID>> playerGrants = new EnumMap<>(LunaStick.class);
    private final Map<LunaStick, Set<String>> allianceGrants = new EnumMap<>(LunaStick.class);

    private StickPermissionManager() {}

    /**
     * LinkedHashSet drops duplicate ids from stored lists and keeps first-seen order; both maps
     * get a key for every stored stick, even if one list is empty.
     */
    private StickPermissionManager(Map<LunaStick, Grant> stored) {
        stored.forEach((stick, grant) -> {
            playerGrants.put(stick, new LinkedHashSet<>(grant.players()));
            allianceGrants.put(stick, new LinkedHashSet<>(grant.alliances()));
        });
    }

    /**
     * Walks every stick in enum order rather than the map keys. For example, revoking a stick's
     * last player leaves an empty set, which is skipped, so that stick vanishes from the saved
     * file.
     */
    private Map<LunaStick, Grant> snapshot() {
        Map<LunaStick, Grant> out = new EnumMap<>(LunaStick.class);
        for (LunaStick stick : LunaStick.values()) {
            // getOrDefault covers a stick granted on only one side, such as after a first
            // grantPlayer, where allianceGrants has no key.
            Set<UUID> players = playerGrants.getOrDefault(stick, Set.of());
            Set<String> alliances = allianceGrants.getOrDefault(stick, Set.of());
            if (players.isEmpty() && alliances.isEmpty()) continue;
            // Immutable copies, so the encoded data cannot change under later mutations.
            out.put(stick, new Grant(List.copyOf(players), List.copyOf(alliances)));
        }
        return out;
    }

    public static StickPermissionManager get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public boolean isPlayerGranted(LunaStick stick, UUID player) {
        Set<UUID> set = playerGrants.get(stick);
        // A stick that was never granted has no set, hence the null check.
        return set != null && set.contains(player);
    }

    public boolean isAllianceGranted(LunaStick stick, String allianceId) {
        Set<String> set = allianceGrants.get(stick);
        return set != null && set.contains(allianceId);
    }

    public Set<UUID> grantedPlayers(LunaStick stick) {
        // Set.copyOf gives an immutable snapshot and does not keep the insertion order.
        return Set.copyOf(playerGrants.getOrDefault(stick, Set.of()));
    }

    public Set<String> grantedAlliances(LunaStick stick) {
        return Set.copyOf(allianceGrants.getOrDefault(stick, Set.of()));
    }

    /** Returns true when the grant was added (false if already present). */
    public boolean grantPlayer(LunaStick stick, UUID player) {
        // The set is created on first grant; add returns false for a duplicate, and the early
        // return skips the save and the event. For example, granting the same UUID twice returns
        // true, then false.
        if (!playerGrants.computeIfAbsent(stick, unused -> new LinkedHashSet<>()).add(player)) return false;
        changed(stick);
        return true;
    }

    /** Returns true when the grant was removed (false if it was not present). */
    public boolean revokePlayer(LunaStick stick, UUID player) {
        Set<UUID> set = playerGrants.get(stick);
        // Revoking leaves an empty set in the map rather than removing the key; snapshot omits it
        // on save.
        if (set == null || !set.remove(player)) return false;
        changed(stick);
        return true;
    }

    public boolean grantAlliance(LunaStick stick, String allianceId) {
        // The alliance id is stored as given; nothing here checks that the alliance exists.
        if (!allianceGrants.computeIfAbsent(stick, unused -> new LinkedHashSet<>()).add(allianceId)) return false;
        changed(stick);
        return true;
    }

    public boolean revokeAlliance(LunaStick stick, String allianceId) {
        Set<String> set = allianceGrants.get(stick);
        if (set == null || !set.remove(allianceId)) return false;
        changed(stick);
        return true;
    }

    private void changed(LunaStick stick) {
        // Without setDirty the change would stay in memory and not be written to the saved file.
        setDirty();
        // Fired after the maps are updated, so listeners that query grants see the new state.
        LunaNpcEvents.firePermissionChanged(stick);
    }
}
