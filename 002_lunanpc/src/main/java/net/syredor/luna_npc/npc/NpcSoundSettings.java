/*
 * Bundles an NPC's sound event ids and its ambient sound interval into one value. CODEC reads and
 * writes it as structured data, and STREAM_CODEC carries it over the network. of copies the
 * current values from an NpcDefinition, and defaults supplies a starting set. The four combat and
 * impact fields are optional when decoding, so data that lacks them still loads.
 */
package net.syredor.luna_npc.npc;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.syredor.luna_npc.api.NpcDefinition;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record NpcSoundSettings(
    String hurtSoundId,
    String dieSoundId,
    String ambientSoundId,
    String aggroSoundId,
    String combatCloseSoundId,
    String combatFarSoundId,
    String closeImpactSoundId,
    String farImpactSoundId,
    int ambientIntervalSeconds
) {
    /**
     * The hurt, die, ambient and aggro sounds and the interval are required. The four combat and
     * impact fields fall back to the same values that defaults() uses.
     */
    public static final Codec<NpcSoundSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.STRING.fieldOf("hurt_sound").forGetter(NpcSoundSettings::hurtSoundId),
        Codec.STRING.fieldOf("die_sound").forGetter(NpcSoundSettings::dieSoundId),
        Codec.STRING.fieldOf("ambient_sound").forGetter(NpcSoundSettings::ambientSoundId),
        Codec.STRING.fieldOf("aggro_sound").forGetter(NpcSoundSettings::aggroSoundId),
        Codec.STRING.optionalFieldOf("combat_close_sound", "").forGetter(NpcSoundSettings::combatCloseSoundId),
        Codec.STRING.optionalFieldOf("combat_far_sound", "minecraft:entity.arrow.shoot").forGetter(NpcSoundSettings::combatFarSoundId),
        Codec.STRING.optionalFieldOf("close_impact_sound", "").forGetter(NpcSoundSettings::closeImpactSoundId),
        Codec.STRING.optionalFieldOf("far_impact_sound", "minecraft:entity.arrow.hit").forGetter(NpcSoundSettings::farImpactSoundId),
        Codec.INT.fieldOf("ambient_interval_seconds").forGetter(NpcSoundSettings::ambientIntervalSeconds)
    ).apply(instance, NpcSoundSettings::new));

    /**
     * Both ends must encode and decode the fields in this exact order. The interval is sent as a
     * VarInt, so small values take fewer bytes.
     */
    public static final StreamCodec<ByteBuf, NpcSoundSettings> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.STRING_UTF8, NpcSoundSettings::hurtSoundId,
        ByteBufCodecs.STRING_UTF8, NpcSoundSettings::dieSoundId,
        ByteBufCodecs.STRING_UTF8, NpcSoundSettings::ambientSoundId,
        ByteBufCodecs.STRING_UTF8, NpcSoundSettings::aggroSoundId,
        ByteBufCodecs.STRING_UTF8, NpcSoundSettings::combatCloseSoundId,
        ByteBufCodecs.STRING_UTF8, NpcSoundSettings::combatFarSoundId,
        ByteBufCodecs.STRING_UTF8, NpcSoundSettings::closeImpactSoundId,
        ByteBufCodecs.STRING_UTF8, NpcSoundSettings::farImpactSoundId,
        ByteBufCodecs.VAR_INT, NpcSoundSettings::ambientIntervalSeconds,
        NpcSoundSettings::new
    );

    /**
     * Takes a snapshot, so later edits to the definition do not change this record.
     */
    public static NpcSoundSettings of(NpcDefinition npc) {
        return new NpcSoundSettings(npc.hurtSoundId(), npc.dieSoundId(), npc.ambientSoundId(),
            npc.aggroSoundId(), npc.combatCloseSoundId(), npc.combatFarSoundId(),
            npc.closeImpactSoundId(), npc.farImpactSoundId(), npc.ambientIntervalSeconds());
    }

    /**
     * The default interval is 30 seconds. Hurt and death use the player sounds, and ranged combat
     * uses the arrow shoot and hit sounds.
     */
    public static NpcSoundSettings defaults() {
        return new NpcSoundSettings("minecraft:entity.player.hurt", "minecraft:entity.player.death", "", "", "",
            "minecraft:entity.arrow.shoot", "", "minecraft:entity.arrow.hit", 30);
    }
}
