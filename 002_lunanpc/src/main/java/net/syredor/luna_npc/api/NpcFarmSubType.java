/*
 * Configures one farm sub-type: a weight percentage, a radius, a chest radius, a capacity, an idle
 * deposit time in seconds, and the block ids of crops. isValid checks each number against its own
 * bounds and rejects blank crop ids. The Codec fills absent fields with defaults, and a
 * hand-written StreamCodec writes the fields in a fixed order.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record NpcFarmSubType(
   int weightPercent,
   int radius,
   int chestRadius,
   int capacity,
   int idleDepositSeconds,
   List<String> cropBlockIds
) {
   /**
    * Count-prefixed list of UTF-8 strings, used for the crop block ids.
    */
   private static final StreamCodec<ByteBuf, List<String>> CROP_LIST = ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list());

   public NpcFarmSubType {
      // Stored as an unmodifiable copy, so a caller's later changes to its list do not reach the
      // record, and a null element throws NullPointerException here.
      cropBlockIds = List.copyOf(cropBlockIds);
   }

   // Required: weight 0..100, radius 1..64, chest radius 1..32, capacity and idle deposit 0..1000,
   // and no null or blank crop ids.
   public boolean isValid() {
      if (this.weightPercent < 0 || this.weightPercent > 100) return false;
      if (this.radius < 1 || this.radius > 64) return false;
      if (this.chestRadius < 1 || this.chestRadius > 32) return false;
      if (this.capacity < 0 || this.capacity > 1000) return false;
      if (this.idleDepositSeconds < 0 || this.idleDepositSeconds > 1000) return false;
      for (String cropId : this.cropBlockIds) {
         if (cropId == null || cropId.isBlank()) return false;
      }
      return true;
   }

   /**
    * Absent fields default to weight 0, radius 16, chest radius 8, capacity 32, a 15 second idle
    * deposit and no crops. Each of these values passes isValid.
    */
   public static final Codec<NpcFarmSubType> CODEC = RecordCodecBuilder.create(instance -> instance.group(
      Codec.INT.optionalFieldOf("weight", 0).forGetter(NpcFarmSubType::weightPercent),
      Codec.INT.optionalFieldOf("radius", 16).forGetter(NpcFarmSubType::radius),
      Codec.INT.optionalFieldOf("chest_radius", 8).forGetter(NpcFarmSubType::chestRadius),
      Codec.INT.optionalFieldOf("capacity", 32).forGetter(NpcFarmSubType::capacity),
      Codec.INT.optionalFieldOf("idle_deposit_seconds", 15).forGetter(NpcFarmSubType::idleDepositSeconds),
      Codec.STRING.listOf().optionalFieldOf("crops", List.of()).forGetter(NpcFarmSubType::cropBlockIds)
   ).apply(instance, NpcFarmSubType::new));

   /**
    * The encoder and decoder are written by hand. Java evaluates constructor arguments left to
    * right, so the decode calls must stay in the same order as the encode calls above; swapping
    * two would silently mix up fields.
    */
   public static final StreamCodec<ByteBuf, NpcFarmSubType> STREAM_CODEC = StreamCodec.of(
      (buf, value) -> {
         ByteBufCodecs.VAR_INT.encode(buf, value.weightPercent());
         ByteBufCodecs.VAR_INT.encode(buf, value.radius());
         ByteBufCodecs.VAR_INT.encode(buf, value.chestRadius());
         ByteBufCodecs.VAR_INT.encode(buf, value.capacity());
         ByteBufCodecs.VAR_INT.encode(buf, value.idleDepositSeconds());
         CROP_LIST.encode(buf, value.cropBlockIds());
      },
      buf -> new NpcFarmSubType(
         ByteBufCodecs.VAR_INT.decode(buf),
         ByteBufCodecs.VAR_INT.decode(buf),
         ByteBufCodecs.VAR_INT.decode(buf),
         ByteBufCodecs.VAR_INT.decode(buf),
         ByteBufCodecs.VAR_INT.decode(buf),
         CROP_LIST.decode(buf)
      )
   );
}
