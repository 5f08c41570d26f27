/*
 * Holds the protect allow-list as three separate lists: player references, alliance ids and NPC
 * lunaIds. The constructor turns each list into an immutable copy. The with-methods replace one
 * list and keep the other two. The codecs carry the lists in JSON and over the network, and
 * isValid caps each list at 50 entries.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The Protect behavior's allow-list. Up to 50 entries per category.
 *
 * @param players     specific players to protect (by UUID and name)
 * @param allianceIds alliances whose members are protected
 * @param npcLunaIds  other NPCs (by lunaId) to protect
 */
public record NpcProtectTargets(
        List<NpcPlayerRef> players,
        List<String> allianceIds,
        List<Long> npcLunaIds) {

    /**
     * List.copyOf throws on a null list or a null element and returns an unmodifiable list, so a
     * later change to the caller's list does not reach this record.
     */
    public NpcProtectTargets {
        players = List.copyOf(players);
        allianceIds = List.copyOf(allianceIds);
        npcLunaIds = List.copyOf(npcLunaIds);
    }

    /**
     * Each list is optional and defaults to empty, so an empty JSON object decodes to the same
     * value as none().
     */
    public static final Codec<NpcProtectTargets> CODEC = RecordCodecBuilder.create(i -> i.group(
            NpcPlayerRef.CODEC.listOf().optionalFieldOf("players", List.of())
                    .forGetter(NpcProtectTargets::players),
            Codec.STRING.listOf().optionalFieldOf("alliances", List.of())
                    .forGetter(NpcProtectTargets::allianceIds),
            Codec.LONG.listOf().optionalFieldOf("npcs", List.of())
                    .forGetter(NpcProtectTargets::npcLunaIds)
    ).apply(i, NpcProtectTargets::new));

    /**
     * The three lists are written in a fixed order: players, alliances, then npcs, with each
     * lunaId as a variable-length long.
     */
    public static final StreamCodec<ByteBuf, NpcProtectTargets> STREAM_CODEC = StreamCodec.composite(
            NpcPlayerRef.STREAM_CODEC.apply(ByteBufCodecs.list()), NpcProtectTargets::players,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), NpcProtectTargets::allianceIds,
            ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list()), NpcProtectTargets::npcLunaIds,
            NpcProtectTargets::new);

    public static NpcProtectTargets none() {
        return new NpcProtectTargets(List.of(), List.of(), List.of());
    }

    public static NpcProtectTargets npcs(Long... lunaIds) {
        return new NpcProtectTargets(List.of(), List.of(), List.of(lunaIds));
    }

    public static NpcProtectTargets alliances(String... allianceIds) {
        return new NpcProtectTargets(List.of(), List.of(allianceIds), List.of());
    }

    /** Empty = nothing explicitly configured. */
    public boolean isEmpty() {
        // False as soon as any one category has an entry, for example a single alliance id.
        return players.isEmpty() && allianceIds.isEmpty() && npcLunaIds.isEmpty();
    }

    public NpcProtectTargets withPlayers(List<NpcPlayerRef> players) {
        return new NpcProtectTargets(players, allianceIds, npcLunaIds);
    }

    public NpcProtectTargets withAlliances(List<String> allianceIds) {
        return new NpcProtectTargets(players, allianceIds, npcLunaIds);
    }

    public NpcProtectTargets withNpcs(List<Long> npcLunaIds) {
        return new NpcProtectTargets(players, allianceIds, npcLunaIds);
    }

    public boolean isValid() {
        // Only sizes are checked, not duplicates or contents. With 51 players and the other lists
        // empty, the result is still false.
        return players.size() <= 50 && allianceIds.size() <= 50 && npcLunaIds.size() <= 50;
    }
}
