/*
 * Holds one enchantment entry, an id string and a level, with a validity rule, copy helpers, and
 * Codec and StreamCodec forms. NpcEquipmentSettings keeps lists of these per slot.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record NpcItemEnchant(
   String enchantId,
   int level
) {
   public static final int MAX_LEVEL = 10;

   public boolean isValid() {
      // Levels 1 through MAX_LEVEL pass. Level 0, level 11, or a null or blank id fails.
      return this.enchantId != null && !this.enchantId.isBlank() && this.level >= 1 && this.level <= MAX_LEVEL;
   }

   public NpcItemEnchant withEnchantId(String enchantId) {
      return new NpcItemEnchant(enchantId, this.level);
   }

   public NpcItemEnchant withLevel(int level) {
      return new NpcItemEnchant(this.enchantId, level);
   }

   /**
    * The id field is required, while level defaults to 1 when absent, which is the lowest valid
    * level.
    */
   public static final Codec<NpcItemEnchant> CODEC = RecordCodecBuilder.create(instance -> instance.group(
      Codec.STRING.fieldOf("id").forGetter(NpcItemEnchant::enchantId),
      Codec.INT.optionalFieldOf("level", 1).forGetter(NpcItemEnchant::level)
   ).apply(instance, NpcItemEnchant::new));

   public static final StreamCodec<ByteBuf, NpcItemEnchant> STREAM_CODEC = StreamCodec.composite(
      ByteBufCodecs.STRING_UTF8,
      NpcItemEnchant::enchantId,
      ByteBufCodecs.VAR_INT,
      NpcItemEnchant::level,
      NpcItemEnchant::new
   );
}
