package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/** Who may edit a hosted NPC's configuration. */
public enum NpcEditAccess implements StringRepresentable {
  /** Editable only through the API. */
  API_ONLY("api_only"),
  /** Editable only through the GUI. */
  GUI_ONLY("gui_only"),
  /** Editable from both the GUI and the API. */
  SHARED("shared");

  /** The codec for persisting a single value. */
  public static final Codec<NpcEditAccess> CODEC = StringRepresentable.fromEnum(NpcEditAccess::values);
  /** The stream codec for syncing a single value. */
  public static final StreamCodec<ByteBuf, NpcEditAccess> STREAM_CODEC = ByteBufCodecs.BYTE.map(
      i -> NpcEditAccess.values()[i],
      t -> (byte) t.ordinal());

  /**
   * The persisted name used by CODEC. STREAM_CODEC sends the ordinal as one byte, so the constant
   * order is part of the wire format and must stay in step with the peer.
   */
  private final String id;

  NpcEditAccess(final String id) {
    this.id = id;
  }

  /** Whether API-side edits are accepted. */
  public boolean apiCanEdit() {
    // Only GUI_ONLY refuses API edits; SHARED and API_ONLY both accept them.
    return this != GUI_ONLY;
  }

  /** Whether GUI-side edits are accepted. */
  public boolean guiCanEdit() {
    // Only API_ONLY refuses GUI edits; SHARED and GUI_ONLY both accept them.
    return this != API_ONLY;
  }

  @Override
  public String getSerializedName() {
    return this.id;
  }
}
