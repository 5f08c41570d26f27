package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/** The optional job a hosted NPC performs. */
public enum NpcJobType implements StringRepresentable {
  /** No job. */
  NONE("none"),
  /** Trades with players. */
  TRADING("trading"),
  /** Offers quests. */
  QUESTS("quests"),
  /** Farms. */
  FARMING("farming"),
  /** Holds a dialog. */
  DIALOG("dialog"),
  /** Patrols a route. */
  PATROL("patrol"),
  /** Serves as a bodyguard. */
  BODYGUARD("bodyguard");

  /** The codec for persisting a single value. */
  public static final Codec<NpcJobType> CODEC = StringRepresentable.fromEnum(NpcJobType::values);
  /** The stream codec for syncing a single value. */
  public static final StreamCodec<ByteBuf, NpcJobType> STREAM_CODEC = ByteBufCodecs.BYTE.map(
      i -> NpcJobType.values()[i],
      t -> (byte) t.ordinal());

  /**
   * The persisted name used by CODEC. STREAM_CODEC sends the ordinal as one byte, so the constant
   * order is part of the wire format. The switch in NpcJobSettings.liveSubTypeWeights has no
   * default branch, so adding a constant requires a new case there before it compiles.
   */
  private final String id;

  NpcJobType(final String id) {
    this.id = id;
  }

  @Override
  public String getSerializedName() {
    return this.id;
  }
}
