package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/** What a hosted NPC does when it gives up on its target. */
public enum NpcGiveUpAction implements StringRepresentable {
  /** Stays where it is. */
  STAY("stay"),
  /** Goes home. */
  GO_HOME("go_home"),
  /** Despawns. */
  DESPAWN("despawn");

  /** The codec for persisting a single value. */
  public static final Codec<NpcGiveUpAction> CODEC = StringRepresentable.fromEnum(NpcGiveUpAction::values);
  /** The stream codec for syncing a single value. */
  public static final StreamCodec<ByteBuf, NpcGiveUpAction> STREAM_CODEC = ByteBufCodecs.BYTE.map(
      i -> NpcGiveUpAction.values()[i],
      t -> (byte) t.ordinal());

  /**
   * The persisted name used by CODEC. STREAM_CODEC sends the ordinal as one byte, so reordering
   * constants changes what each byte decodes to.
   */
  private final String id;

  NpcGiveUpAction(final String id) {
    this.id = id;
  }

  @Override
  public String getSerializedName() {
    return this.id;
  }
}
