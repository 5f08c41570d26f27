package net.syredor.luna_npc.api;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** A live, hosted Luna NPC. */
public interface NpcInstance {

  /** The Luna id of this hosted NPC. */
  long lunaId();

  /** The NPC's custom name. */
  Component getCustomName();

  /** The backing entity's UUID. */
  UUID getUUID();

  /** Whether the NPC is still alive. */
  boolean isAlive();

  /** The NPC's current x position. */
  double getX();

  /** The NPC's current y position. */
  double getY();

  /** The NPC's current z position. */
  double getZ();

  /** The NPC's current health. */
  float getHealth();

  /** The NPC's maximum health. */
  float getMaxHealth();

  /** Sets the NPC's health. */
  void setHealth(float health);

  /** The NPC's alliance ids. */
  List<String> allianceIds();

  /** Which job sub-type was rolled for this NPC. */
  int rolledJobSubType();

  /** Whether this NPC's job is currently suppressed. */
  boolean jobSuppressed();

  /** The NPC's current combat target. */
  LivingEntity combatTarget();

  /** The NPC's active attack range. */
  NpcAttackRange activeAttackRange();

  /** The items this NPC has farmed. */
  List<ItemStack> farmedItems();

  /** The id of the route this NPC patrols. */
  String patrolRouteId();

  /** The point index along that route the NPC is currently at. */
  int patrolPointIndex();

  /**
   * Overwrites the current point index along the assigned route.
   *
   * @param index the new point index
   */
  void setPatrolPointIndex(int index);

  /** The living entity this bodyguard currently protects. */
  LivingEntity bodyguardProtectee();

  /** The player who hired this bodyguard. */
  UUID bodyguardHirer();

  /**
   * Hires this NPC as a bodyguard.
   *
   * @param hirer       the hiring player
   * @param hirerName   the hirer's name
   * @param durationSec the contract duration in seconds
   */
  void hireBodyguard(UUID hirer, String hirerName, int durationSec);

  /** Releases this NPC from its bodyguard contract. */
  void releaseBodyguard();

  /** The bodyguard mode currently in force. */
  NpcBodyguardMode bodyguardMode();

  /** Sets the bodyguard mode. */
  void setBodyguardMode(NpcBodyguardMode mode);

  /** Seconds left on the bodyguard contract. */
  long bodyguardRemainingSeconds();

  /** Moves the NPC to the given coordinates. */
  void teleport(double x, double y, double z);

  /** Removes the NPC. */
  void discard();
}
