/*
 * Lists the kinds of dialog action, each with a lowercase name used in data files. It provides two
 * codecs: one by that name for stored data and one by ordinal byte for the network.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

public enum NpcDialogActionType implements StringRepresentable {
    ASSIGN_QUEST("assign_quest"),
    OPEN_TRADE("open_trade"),
    ATTACK_PLAYER("attack_player"),
    MOVE_TO_ANCHOR("move_to_anchor"),
    SET_RELATION("set_relation"),
    GIVE_ITEMS("give_items"),
    TAKE_ITEMS("take_items"),
    GIVE_XP("give_xp"),
    RUN_COMMAND("run_command"),
    PARTICLE("particle"),
    SET_FLAG("set_flag"),
    CLEAR_FLAG("clear_flag"),
    JUMP("jump"),
    CUSTOM_EVENT("custom_event");

    /**
     * Reads and writes the getSerializedName strings, so renaming an id breaks existing data files
     * while reordering constants does not.
     */
    public static final Codec<NpcDialogActionType> CODEC = StringRepresentable.fromEnum(NpcDialogActionType::values);
    // Sent over the network as the ordinal in a single byte
    public static final StreamCodec<ByteBuf, NpcDialogActionType> STREAM_CODEC = ByteBufCodecs.BYTE.map(b -> byOrdinal(b), type -> (byte) type.ordinal());

    private final String id;

    NpcDialogActionType(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return this.id;
    }

    /**
     * Turns a received signed byte back into a constant. Values outside 0 to values().length - 1
     * throw DecoderException. Since ordinals are the wire form, both sides need the same constant
     * order.
     */
    private static NpcDialogActionType byOrdinal(byte ordinal) {
        NpcDialogActionType[] values = values();
        if (ordinal < 0 || ordinal >= values.length) {
            throw new DecoderException("Unknown dialog action type: " + ordinal);
        }
        return values[ordinal];
    }
}
