package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * One NPC-to-zone assignment: this NPC may spawn inside {@code zoneId}, with a
 * {@code chance} weight and a {@code maxCount} per zone.
 */
public record NpcZoneSpawn(String zoneId, int chance, int maxCount) {

    /**
     * The Java field chance is stored under the key "weight". "zone" is required, while weight
     * defaults to 1 and max_count to 0.
     */
    public static final Codec<NpcZoneSpawn> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.STRING.fieldOf("zone").forGetter(NpcZoneSpawn::zoneId),
            Codec.INT.optionalFieldOf("weight", 1).forGetter(NpcZoneSpawn::chance), // stored as "weight"
            Codec.INT.optionalFieldOf("max_count", 0).forGetter(NpcZoneSpawn::maxCount)
    ).apply(inst, NpcZoneSpawn::new));

    public static final StreamCodec<ByteBuf, NpcZoneSpawn> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, NpcZoneSpawn::zoneId,
            ByteBufCodecs.VAR_INT, NpcZoneSpawn::chance,
            ByteBufCodecs.VAR_INT, NpcZoneSpawn::maxCount,
            NpcZoneSpawn::new
    );

    public NpcZoneSpawn withChance(int c) {
        return new NpcZoneSpawn(zoneId, c, maxCount);
    }

    public NpcZoneSpawn withMaxCount(int c) {
        return new NpcZoneSpawn(zoneId, chance, c);
    }

    /** Whether all values are within their allowed ranges. */
    public boolean isValid() {
        // Zero weight and zero max count both pass. Only a null or blank zone id, or a negative
        // number, fails.
        return zoneId != null && !zoneId.isBlank() && chance >= 0 && maxCount >= 0;
    }
}
