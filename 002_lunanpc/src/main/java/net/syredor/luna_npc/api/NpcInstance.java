/*
 * Groups reads of identity, position, health, alliances, job, combat and farming state with three
 * calls that change the NPC: setting health, teleporting, and discarding it.
 */
package net.syredor.luna_npc.api;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

// External-facing view of a live NPC.
public interface NpcInstance {

   /**
    * A long identifier kept apart from the entity UUID returned by getUUID.
    */
   long lunaId();

   Component getCustomName();

   UUID getUUID();

   boolean isAlive();

   double getX();

   double getY();

   double getZ();

   float getHealth();

   float getMaxHealth();

   void setHealth(float health);

   List<String> allianceIds();

   int rolledJobSubType();

   boolean jobSuppressed();

   LivingEntity combatTarget();

   NpcAttackRange activeAttackRange();

   List<ItemStack> farmedItems();

   void teleport(double x, double y, double z);

   void discard();
}
