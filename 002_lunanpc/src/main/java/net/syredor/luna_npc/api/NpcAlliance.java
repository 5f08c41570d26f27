/*
 * Describes a named alliance of mob types and players, with lists of other alliance ids it treats
 * as enemies or mates, and a friendly-fire mode. The record is read and written two ways: CODEC
 * for keyed data where most fields may be omitted, and STREAM_CODEC for a positional byte form.
 * Both paths end in the canonical constructor, so the friendly-fire value is normalised however an
 * alliance is built. relationTo answers per-alliance questions, and withName gives a renamed copy.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Mob-type and player group with explicit enemy/mate lists.
 */
public record NpcAlliance(
        String id,
        String name,
        boolean builtin,
        List<String> memberMobTypes,
        List<String> memberPlayers,
        List<String> enemies,
        List<String> mates,
        boolean matchAllPlayers,
        String friendlyFire
) {
    /**
     * These are the three accepted friendly-fire modes; the constructor replaces any other string
     * with FF_PER_NPC.
     */
    public static final String FF_PER_NPC = "per_npc";
    public static final String FF_ALLOW = "allow";
    public static final String FF_BLOCK = "block";

    public NpcAlliance {
        // Null is mapped to the empty string first because switching on a null String throws. The
        // match is exact and case-sensitive, so "allow" is kept, while "Allow", "" or null all
        // become "per_npc".
        friendlyFire = switch (friendlyFire == null ? "" : friendlyFire) {
            case FF_ALLOW, FF_BLOCK, FF_PER_NPC -> friendlyFire;
            default -> FF_PER_NPC;
        };
    }

    /**
     * A length-prefixed list of UTF-8 strings, reused for the four id lists in the byte form.
     */
    private static final StreamCodec<ByteBuf, List<String>> STRING_LIST =
            ByteBufCodecs.collection(ArrayList::new, ByteBufCodecs.STRING_UTF8);

    /**
     * Only id and name are required; missing flags default to false, missing lists to empty, and a
     * missing friendly_fire to per_npc.
     */
    public static final Codec<NpcAlliance> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("id").forGetter(NpcAlliance::id),
            Codec.STRING.fieldOf("name").forGetter(NpcAlliance::name),
            Codec.BOOL.optionalFieldOf("builtin", false).forGetter(NpcAlliance::builtin),
            Codec.STRING.listOf().optionalFieldOf("member_mob_types", List.of()).forGetter(NpcAlliance::memberMobTypes),
            Codec.STRING.listOf().optionalFieldOf("member_players", List.of()).forGetter(NpcAlliance::memberPlayers),
            Codec.STRING.listOf().optionalFieldOf("enemies", List.of()).forGetter(NpcAlliance::enemies),
            Codec.STRING.listOf().optionalFieldOf("mates", List.of()).forGetter(NpcAlliance::mates),
            Codec.BOOL.optionalFieldOf("match_all_players", false).forGetter(NpcAlliance::matchAllPlayers),
            Codec.STRING.optionalFieldOf("friendly_fire", FF_PER_NPC).forGetter(NpcAlliance::friendlyFire)
    ).apply(instance, NpcAlliance::new));

    public static final StreamCodec<ByteBuf, NpcAlliance> STREAM_CODEC = StreamCodec.of(
            (buffer, alliance) -> {
                // Fields are written in declaration order, and the decoder below reads them in
                // that same order, so any change on one side must be mirrored on the other.
                ByteBufCodecs.STRING_UTF8.encode(buffer, alliance.id());
                ByteBufCodecs.STRING_UTF8.encode(buffer, alliance.name());
                ByteBufCodecs.BOOL.encode(buffer, alliance.builtin());
                STRING_LIST.encode(buffer, alliance.memberMobTypes());
                STRING_LIST.encode(buffer, alliance.memberPlayers());
                STRING_LIST.encode(buffer, alliance.enemies());
                STRING_LIST.encode(buffer, alliance.mates());
                ByteBufCodecs.BOOL.encode(buffer, alliance.matchAllPlayers());
                ByteBufCodecs.STRING_UTF8.encode(buffer, alliance.friendlyFire());
            },
            buffer -> new NpcAlliance(
                    ByteBufCodecs.STRING_UTF8.decode(buffer),
                    ByteBufCodecs.STRING_UTF8.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    STRING_LIST.decode(buffer),
                    STRING_LIST.decode(buffer),
                    STRING_LIST.decode(buffer),
                    STRING_LIST.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.STRING_UTF8.decode(buffer)
            )
    );

    /** Resolves how this alliance treats another alliance. */
    public Relation relationTo(String otherAllianceId) {
        // Enemies is checked before mates, so an id in both lists resolves to ENEMY; an id in
        // neither list, this alliance's own id included, gives NEUTRAL.
        if (this.enemies.contains(otherAllianceId)) {
            return Relation.ENEMY;
        }
        if (this.mates.contains(otherAllianceId)) {
            return Relation.MATE;
        }
        return Relation.NEUTRAL;
    }

    /**
     * Returns a copy that differs only in name; the id and all lists are carried over unchanged.
     */
    public NpcAlliance withName(String newName) {
        return new NpcAlliance(this.id, newName, this.builtin, this.memberMobTypes, this.memberPlayers,
                this.enemies, this.mates, this.matchAllPlayers, this.friendlyFire);
    }

    /** Cross-alliance relation resolved from alliance lists. */
    public enum Relation {
        ENEMY,
        MATE,
        NEUTRAL
    }
}
