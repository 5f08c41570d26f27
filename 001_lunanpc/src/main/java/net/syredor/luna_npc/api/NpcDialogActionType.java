package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/** An action an {@link NpcDialog} reply can perform. */
public enum NpcDialogActionType implements StringRepresentable {
  /** Assigns a quest to the talking player. */
  ASSIGN_QUEST("assign_quest"),
  /** Opens the NPC's trade to the talking player. */
  OPEN_TRADE("open_trade"),
  /** Makes the NPC attack the talking player. */
  ATTACK_PLAYER("attack_player"),
  /** Moves the NPC to an anchor. */
  MOVE_TO_ANCHOR("move_to_anchor"),
  /** Sets this NPC's relation to the talking player. */
  SET_RELATION("set_relation"),
  /** Gives items to the talking player. */
  GIVE_ITEMS("give_items"),
  /** Takes items from the talking player. */
  TAKE_ITEMS("take_items"),
  /** Gives the talking player XP. */
  GIVE_XP("give_xp"),
  /** Runs a command. */
  RUN_COMMAND("run_command"),
  /** Plays particles. */
  PARTICLE("particle"),
  /** Sets a flag. */
  SET_FLAG("set_flag"),
  /** Clears a flag. */
  CLEAR_FLAG("clear_flag"),
  /** Jumps to another point of the conversation. */
  JUMP("jump"),
  /** Fires a custom event. */
  CUSTOM_EVENT("custom_event"),
  /** Gives the talking player a bodyguard. */
  GIVE_BODYGUARD("give_bodyguard"),
  /** Gives orders to bodyguards. */
  ORDER_BODYGUARDS("order_bodyguards");

  /** The codec for persisting a single value. */
  public static final Codec<NpcDialogActionType> CODEC = StringRepresentable.fromEnum(NpcDialogActionType::values);
  /** The stream codec for syncing a single value. */
  public static final StreamCodec<ByteBuf, NpcDialogActionType> STREAM_CODEC = ByteBufCodecs.BYTE.map(i -> NpcDialogActionType.values()[i], t -> (byte) t.ordinal());

  /**
   * The persisted name used by CODEC, so renaming one makes saved data holding the old name fail
   * to decode. STREAM_CODEC sends the ordinal as a single byte instead, so reordering or inserting
   * constants changes what each byte means on the wire, and a byte outside the constant range
   * makes decoding throw.
   */
  private final String id;

  NpcDialogActionType(final String id) {
    this.id = id;
  }

  @Override
  public String getSerializedName() {
    return this.id;
  }
}
