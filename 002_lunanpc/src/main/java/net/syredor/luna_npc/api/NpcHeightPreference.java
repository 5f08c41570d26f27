/*
 * Pairs a fixed flag with an integer range, offers copy helpers and a 0..10 range check, and gives
 * matching Codec and StreamCodec forms.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record NpcHeightPreference(
   boolean fixed,
   int range
) {
   /**
    * Not fixed and range 3, the same values the Codec uses for absent fields.
    */
   public static NpcHeightPreference defaults() {
      return new NpcHeightPreference(false, 3);
   }

   public NpcHeightPreference withFixed(boolean fixed) {
      return new NpcHeightPreference(fixed, this.range);
   }

   public NpcHeightPreference withRange(int range) {
      return new NpcHeightPreference(this.fixed, range);
   }

   public boolean isValid() {
      // Only range is checked. For example, -1 and 11 fail, while 0 and 10 pass.
      return this.range >= 0 && this.range <= 10;
   }

   public static final Codec<NpcHeightPreference> CODEC = RecordCodecBuilder.create(instance -> instance.group(
      Codec.BOOL.optionalFieldOf("fixed", false).forGetter(NpcHeightPreference::fixed),
      Codec.INT.optionalFieldOf("range", 3).forGetter(NpcHeightPreference::range)
   ).apply(instance, NpcHeightPreference::new));

   /**
    * Wire order is the flag as a boolean, then range as a var-int.
    */
   public static final StreamCodec<ByteBuf, NpcHeightPreference> STREAM_CODEC = StreamCodec.composite(
      ByteBufCodecs.BOOL,
      NpcHeightPreference::fixed,
      ByteBufCodecs.VAR_INT,
      NpcHeightPreference::range,
      NpcHeightPreference::new
   );
}
