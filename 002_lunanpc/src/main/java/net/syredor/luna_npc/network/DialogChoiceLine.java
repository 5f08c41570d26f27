/*
 * Describes one dialog option as an index, display text and two flags, encoded in that order as a
 * VarInt, a UTF-8 string and two booleans. The index is carried explicitly, so it need not equal
 * the line's position in the list.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** One selectable line inside a {@link DialogOpenPayload}. */
public record DialogChoiceLine(int choiceIndex, String text, boolean enabled, boolean endsTalk) {

    public static final StreamCodec<ByteBuf, DialogChoiceLine> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, DialogChoiceLine::choiceIndex,
            ByteBufCodecs.STRING_UTF8, DialogChoiceLine::text,
            ByteBufCodecs.BOOL, DialogChoiceLine::enabled,
            ByteBufCodecs.BOOL, DialogChoiceLine::endsTalk,
            DialogChoiceLine::new);
}
