/*
 * Describes an NPC's gear as an immutable record: registry id strings for four armor pieces, a
 * main hand, a ranged weapon and an off hand, a flag for whether gear counts toward stats, and
 * enchantment lists keyed by slot name. empty() and the Codec defaults use an empty string for
 * every slot id. Each with-method carries every other component into a new record, and the Item
 * overloads first turn the item into its registry key string. The compact constructor makes the
 * enchantment map and its lists immutable. The Codec and StreamCodec carry the same nine
 * components in declaration order.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.Item;

public record NpcEquipmentSettings(
   String helmetId,
   String chestplateId,
   String leggingsId,
   String bootsId,
   String mainHandId,
   String rangedWeaponId,
   String offHandId,
   boolean gearAffectsStats,
   Map<String, List<NpcItemEnchant>> enchantments
) {
   /**
    * Keys for the enchantments map. Each one matches the Codec field name of its item slot, so map
    * keys line up with the serialized slot names.
    */
   public static final String SLOT_HELMET = "helmet";
   public static final String SLOT_CHESTPLATE = "chestplate";
   public static final String SLOT_LEGGINGS = "leggings";
   public static final String SLOT_BOOTS = "boots";
   public static final String SLOT_MAIN_HAND = "main_hand";
   public static final String SLOT_RANGED_WEAPON = "ranged_weapon";
   public static final String SLOT_OFF_HAND = "off_hand";

   /**
    * Each list is copied with List.copyOf and the map with Map.copyOf, so neither can be changed
    * afterward, and null keys, values or entries throw NullPointerException. Map.copyOf does not
    * keep the LinkedHashMap's insertion order.
    */
   public NpcEquipmentSettings {
      Map<String, List<NpcItemEnchant>> copy = new LinkedHashMap<>();
      enchantments.forEach((k, v) -> copy.put(k, List.copyOf(v)));
      enchantments = Map.copyOf(copy);
   }

   /**
    * A slot with no entry, including an unknown key, returns an empty immutable list rather than
    * null.
    */
   public List<NpcItemEnchant> enchantsFor(String slotKey) {
      return this.enchantments.getOrDefault(slotKey, List.of());
   }

   public static NpcEquipmentSettings empty() {
      // Every slot id is empty, gear does not affect stats, and there are no enchantments.
      return new NpcEquipmentSettings("", "", "", "", "", "", "", false, Map.of());
   }

   /**
    * The single-slot setters change one id and carry over the rest of the record, including
    * enchantments, unchanged.
    */
   public NpcEquipmentSettings withMainHand(String mainHandId) {
      return new NpcEquipmentSettings(this.helmetId, this.chestplateId, this.leggingsId, this.bootsId, mainHandId, this.rangedWeaponId, this.offHandId, this.gearAffectsStats, this.enchantments);
   }

   public NpcEquipmentSettings withRangedWeapon(String rangedWeaponId) {
      return new NpcEquipmentSettings(this.helmetId, this.chestplateId, this.leggingsId, this.bootsId, this.mainHandId, rangedWeaponId, this.offHandId, this.gearAffectsStats, this.enchantments);
   }

   public NpcEquipmentSettings withOffHand(String offHandId) {
      return new NpcEquipmentSettings(this.helmetId, this.chestplateId, this.leggingsId, this.bootsId, this.mainHandId, this.rangedWeaponId, offHandId, this.gearAffectsStats, this.enchantments);
   }

   /**
    * Sets all four armor pieces at once, so passing an empty string clears that piece. The hand
    * slots, the stats flag and the enchantments are carried over.
    */
   public NpcEquipmentSettings withArmor(String helmetId, String chestplateId, String leggingsId, String bootsId) {
      return new NpcEquipmentSettings(helmetId, chestplateId, leggingsId, bootsId, this.mainHandId, this.rangedWeaponId, this.offHandId, this.gearAffectsStats, this.enchantments);
   }

   public NpcEquipmentSettings withGearAffectsStats(boolean gearAffectsStats) {
      return new NpcEquipmentSettings(this.helmetId, this.chestplateId, this.leggingsId, this.bootsId, this.mainHandId, this.rangedWeaponId, this.offHandId, gearAffectsStats, this.enchantments);
   }

   public NpcEquipmentSettings withHelmet(String helmetId) {
      return new NpcEquipmentSettings(helmetId, this.chestplateId, this.leggingsId, this.bootsId, this.mainHandId, this.rangedWeaponId, this.offHandId, this.gearAffectsStats, this.enchantments);
   }

   public NpcEquipmentSettings withChestplate(String chestplateId) {
      return new NpcEquipmentSettings(this.helmetId, chestplateId, this.leggingsId, this.bootsId, this.mainHandId, this.rangedWeaponId, this.offHandId, this.gearAffectsStats, this.enchantments);
   }

   public NpcEquipmentSettings withLeggings(String leggingsId) {
      return new NpcEquipmentSettings(this.helmetId, this.chestplateId, leggingsId, this.bootsId, this.mainHandId, this.rangedWeaponId, this.offHandId, this.gearAffectsStats, this.enchantments);
   }

   public NpcEquipmentSettings withBoots(String bootsId) {
      return new NpcEquipmentSettings(this.helmetId, this.chestplateId, this.leggingsId, bootsId, this.mainHandId, this.rangedWeaponId, this.offHandId, this.gearAffectsStats, this.enchantments);
   }

   public NpcEquipmentSettings withEnchantments(Map<String, List<NpcItemEnchant>> enchantments) {
      // Replaces the whole enchantment map; the constructor then makes its own immutable copy.
      return new NpcEquipmentSettings(this.helmetId, this.chestplateId, this.leggingsId, this.bootsId, this.mainHandId, this.rangedWeaponId, this.offHandId, this.gearAffectsStats, new HashMap<>(enchantments));
   }

   public NpcEquipmentSettings withSlotEnchants(String slotKey, List<NpcItemEnchant> enchants) {
      // The stored map is immutable, so it is copied into a HashMap before put. An existing list
      // under slotKey is replaced, not merged. Example: if the helmet holds two enchants, passing
      // SLOT_HELMET with a one-element list leaves only that one.
      Map<String, List<NpcItemEnchant>> copy = new HashMap<>(this.enchantments);
      copy.put(slotKey, new ArrayList<>(enchants));
      return new NpcEquipmentSettings(this.helmetId, this.chestplateId, this.leggingsId, this.bootsId, this.mainHandId, this.rangedWeaponId, this.offHandId, this.gearAffectsStats, copy);
   }

   /**
    * The Item overloads store the item's built-in registry key as a string, through id().
    */
   public NpcEquipmentSettings withHelmet(Item item) {
      return this.withHelmet(id(item));
   }

   public NpcEquipmentSettings withChestplate(Item item) {
      return this.withChestplate(id(item));
   }

   public NpcEquipmentSettings withLeggings(Item item) {
      return this.withLeggings(id(item));
   }

   public NpcEquipmentSettings withBoots(Item item) {
      return this.withBoots(id(item));
   }

   public NpcEquipmentSettings withMainHand(Item item) {
      return this.withMainHand(id(item));
   }

   public NpcEquipmentSettings withRangedWeapon(Item item) {
      return this.withRangedWeapon(id(item));
   }

   public NpcEquipmentSettings withOffHand(Item item) {
      return this.withOffHand(id(item));
   }

   /**
    * Returns the item's key in the built-in item registry as a namespace:path string.
    */
   private static String id(Item item) {
      return BuiltInRegistries.ITEM.getKey(item).toString();
   }

   /**
    * Every field is optional: slot ids default to empty, the flag to false, and the map to empty.
    * Map keys are not checked against the SLOT_ constants, so an unknown key decodes and is kept.
    */
   public static final Codec<NpcEquipmentSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
      Codec.STRING.optionalFieldOf("helmet", "").forGetter(NpcEquipmentSettings::helmetId),
      Codec.STRING.optionalFieldOf("chestplate", "").forGetter(NpcEquipmentSettings::chestplateId),
      Codec.STRING.optionalFieldOf("leggings", "").forGetter(NpcEquipmentSettings::leggingsId),
      Codec.STRING.optionalFieldOf("boots", "").forGetter(NpcEquipmentSettings::bootsId),
      Codec.STRING.optionalFieldOf("main_hand", "").forGetter(NpcEquipmentSettings::mainHandId),
      Codec.STRING.optionalFieldOf("ranged_weapon", "").forGetter(NpcEquipmentSettings::rangedWeaponId),
      Codec.STRING.optionalFieldOf("off_hand", "").forGetter(NpcEquipmentSettings::offHandId),
      Codec.BOOL.optionalFieldOf("gear_affects_stats", false).forGetter(NpcEquipmentSettings::gearAffectsStats),
      Codec.unboundedMap(Codec.STRING, NpcItemEnchant.CODEC.listOf()).optionalFieldOf("enchantments", Map.of()).forGetter(NpcEquipmentSettings::enchantments)
   ).apply(instance, NpcEquipmentSettings::new));

   /**
    * A count-prefixed list of enchant entries, used as the value codec for the enchantment map
    * below.
    */
   private static final StreamCodec<ByteBuf, List<NpcItemEnchant>> ENCHANT_LIST = NpcItemEnchant.STREAM_CODEC.apply(ByteBufCodecs.list());

   /**
    * Writes nine fields in record order, with the map last as string keys to enchant lists. The
    * decoded HashMap is then copied by the constructor, and encoder and decoder must share this
    * field order.
    */
   public static final StreamCodec<ByteBuf, NpcEquipmentSettings> STREAM_CODEC = StreamCodec.composite(
      ByteBufCodecs.STRING_UTF8,
      NpcEquipmentSettings::helmetId,
      ByteBufCodecs.STRING_UTF8,
      NpcEquipmentSettings::chestplateId,
      ByteBufCodecs.STRING_UTF8,
      NpcEquipmentSettings::leggingsId,
      ByteBufCodecs.STRING_UTF8,
      NpcEquipmentSettings::bootsId,
      ByteBufCodecs.STRING_UTF8,
      NpcEquipmentSettings::mainHandId,
      ByteBufCodecs.STRING_UTF8,
      NpcEquipmentSettings::rangedWeaponId,
      ByteBufCodecs.STRING_UTF8,
      NpcEquipmentSettings::offHandId,
      ByteBufCodecs.BOOL,
      NpcEquipmentSettings::gearAffectsStats,
      ByteBufCodecs.map(HashMap::new, ByteBufCodecs.STRING_UTF8, ENCHANT_LIST),
      NpcEquipmentSettings::enchantments,
      NpcEquipmentSettings::new
   );
}
