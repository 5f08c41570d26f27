/*
 * Holds an NPC's XP range and its item drops, one per inventory slot, as an immutable record.
 * Every with-method returns a new record, and the compact constructor copies the drop list so that
 * later changes to a caller's list do not reach the record. isValid is separate from construction,
 * so any instance may be out of range until it is checked, including one just decoded. A
 * format-independent Codec uses named fields for serialized data, and a StreamCodec writes to
 * network buffers.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.syredor.luna_npc.npc.NpcValidation;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record NpcDropSettings(
   int xpMin,
   int xpMax,
   List<NpcDropSettings.NpcItemDrop> drops
) {
   /**
    * List.copyOf makes the stored list unmodifiable and rejects null elements, so the with-methods
    * must build a fresh list rather than change drops().
    */
   public NpcDropSettings {
      drops = List.copyOf(drops);
   }

   public static NpcDropSettings defaults() {
      // No item drops and an XP range of 0 to 20, the same values the Codec uses when xp_min,
      // xp_max or drops are absent.
      return new NpcDropSettings(0, 20, List.of());
   }

   public NpcDropSettings withXp(int xpMin, int xpMax) {
      return new NpcDropSettings(xpMin, xpMax, this.drops);
   }

   // Replaces any existing drop for the same inventory slot, keeping slots unique.
   public NpcDropSettings withDrop(NpcDropSettings.NpcItemDrop drop) {
      List<NpcDropSettings.NpcItemDrop> copy = new ArrayList<>(this.drops);
      copy.removeIf(existing -> existing.slot() == drop.slot());
      // The new drop always goes last. Example: drops at slots 3 and 5, then withDrop for slot 3,
      // gives slot 5 followed by the new slot 3 entry.
      copy.add(drop);
      return new NpcDropSettings(this.xpMin, this.xpMax, copy);
   }

   public NpcDropSettings withDrop(int slot, String itemId, float chancePercent) {
      return this.withDrop(new NpcDropSettings.NpcItemDrop(slot, itemId, chancePercent));
   }

   public NpcDropSettings withDrops(List<NpcDropSettings.NpcItemDrop> drops) {
      return new NpcDropSettings(this.xpMin, this.xpMax, new ArrayList<>(drops));
   }

   /**
    * List.of rejects a null array element, so each drop passed here must be non-null.
    */
   public static NpcDropSettings of(int xpMin, int xpMax, NpcDropSettings.NpcItemDrop... drops) {
      return new NpcDropSettings(xpMin, xpMax, new ArrayList<>(List.of(drops)));
   }

   // Required: xp within 0..1000 with min <= max, at most 36 drops, each with slot 0..35,
   // a non-blank item id and a valid drop chance.
   public boolean isValid() {
      // Because xpMax is capped at 1000 and xpMin may not exceed it, xpMin is bounded too; for
      // example, xp 5..3 fails. The cap of 36 drops equals the number of slot values allowed
      // below.
      if (this.xpMin < 0 || this.xpMax > 1000 || this.xpMin > this.xpMax || this.drops.size() > 36) return false;
      for (NpcDropSettings.NpcItemDrop drop : this.drops) {
         if (drop.slot() < 0 || drop.slot() >= 36 || drop.itemId().isBlank()
            || !NpcValidation.isValidDropChance(drop.chancePercent())) return false;
      }
      return true;
   }

   /**
    * Absent top-level fields fall back to the defaults() values, but each drop entry must carry
    * all of its own fields.
    */
   public static final Codec<NpcDropSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
      Codec.INT.optionalFieldOf("xp_min", 0).forGetter(NpcDropSettings::xpMin),
      Codec.INT.optionalFieldOf("xp_max", 20).forGetter(NpcDropSettings::xpMax),
      NpcDropSettings.NpcItemDrop.CODEC.listOf().optionalFieldOf("drops", List.of()).forGetter(NpcDropSettings::drops)
   ).apply(instance, NpcDropSettings::new));

   /**
    * Wire order is xpMin, xpMax, then the drops as a count-prefixed collection. Encoder and
    * decoder must share this order for the fields to line up.
    */
   public static final StreamCodec<ByteBuf, NpcDropSettings> STREAM_CODEC = StreamCodec.composite(
      ByteBufCodecs.VAR_INT,
      NpcDropSettings::xpMin,
      ByteBufCodecs.VAR_INT,
      NpcDropSettings::xpMax,
      ByteBufCodecs.collection(ArrayList::new, NpcDropSettings.NpcItemDrop.STREAM_CODEC),
      NpcDropSettings::drops,
      NpcDropSettings::new
   );

   /**
    * A single drop: an inventory slot, an item id string, and a chance in percent whose accepted
    * range is set by NpcValidation.isValidDropChance.
    */
   public record NpcItemDrop(int slot, String itemId, float chancePercent) {
      public NpcDropSettings.NpcItemDrop withSlot(int slot) {
         return new NpcDropSettings.NpcItemDrop(slot, this.itemId, this.chancePercent);
      }

      public NpcDropSettings.NpcItemDrop withItemId(String itemId) {
         return new NpcDropSettings.NpcItemDrop(this.slot, itemId, this.chancePercent);
      }

      public NpcDropSettings.NpcItemDrop withChance(float chancePercent) {
         return new NpcDropSettings.NpcItemDrop(this.slot, this.itemId, chancePercent);
      }

      /**
       * All three fields are required, so a drop missing slot, item or chance_percent fails to
       * decode.
       */
      public static final Codec<NpcDropSettings.NpcItemDrop> CODEC = RecordCodecBuilder.create(instance -> instance.group(
         Codec.INT.fieldOf("slot").forGetter(NpcDropSettings.NpcItemDrop::slot),
         Codec.STRING.fieldOf("item").forGetter(NpcDropSettings.NpcItemDrop::itemId),
         Codec.FLOAT.fieldOf("chance_percent").forGetter(NpcDropSettings.NpcItemDrop::chancePercent)
      ).apply(instance, NpcDropSettings.NpcItemDrop::new));

      public static final StreamCodec<ByteBuf, NpcDropSettings.NpcItemDrop> STREAM_CODEC = StreamCodec.composite(
         ByteBufCodecs.VAR_INT,
         NpcDropSettings.NpcItemDrop::slot,
         ByteBufCodecs.STRING_UTF8,
         NpcDropSettings.NpcItemDrop::itemId,
         ByteBufCodecs.FLOAT,
         NpcDropSettings.NpcItemDrop::chancePercent,
         NpcDropSettings.NpcItemDrop::new
      );
   }
}
