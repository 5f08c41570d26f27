/*
 * Represents one answer a player can pick at a dialog node. It holds the answer text, the node it
 * leads to, the conditions gating it, and whether it is hidden rather than shown when locked. It
 * converts through CODEC for data files and STREAM_CODEC for the network. isValid checks its own
 * fields and then each condition.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record NpcDialogChoice(String text, String targetNodeId, List<NpcDialogCondition> conditions, boolean hideWhenLocked) {
    private static final StreamCodec<ByteBuf, List<NpcDialogCondition>> CONDITION_LIST = NpcDialogCondition.STREAM_CODEC.apply(ByteBufCodecs.list());

    /**
     * Only "text" is required; target defaults to empty, conditions to none and hide_locked to
     * true.
     */
    public static final Codec<NpcDialogChoice> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("text").forGetter(NpcDialogChoice::text),
            Codec.STRING.optionalFieldOf("target", "").forGetter(NpcDialogChoice::targetNodeId),
            NpcDialogCondition.CODEC.listOf().optionalFieldOf("conditions", List.of()).forGetter(NpcDialogChoice::conditions),
            Codec.BOOL.optionalFieldOf("hide_locked", true).forGetter(NpcDialogChoice::hideWhenLocked)
    ).apply(instance, NpcDialogChoice::new));

    public static final StreamCodec<ByteBuf, NpcDialogChoice> STREAM_CODEC = StreamCodec.of(
            (buffer, choice) -> {
                // Must stay in the same order as the decoder's reads, since the stream has no
                // field names.
                ByteBufCodecs.STRING_UTF8.encode(buffer, choice.text());
                ByteBufCodecs.STRING_UTF8.encode(buffer, choice.targetNodeId());
                CONDITION_LIST.encode(buffer, choice.conditions());
                ByteBufCodecs.BOOL.encode(buffer, choice.hideWhenLocked());
            },
            buffer -> new NpcDialogChoice(
                    ByteBufCodecs.STRING_UTF8.decode(buffer),
                    ByteBufCodecs.STRING_UTF8.decode(buffer),
                    CONDITION_LIST.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer)
            )
    );

    public NpcDialogChoice {
        // Unmodifiable copy of the conditions; a null list or a null element throws.
        conditions = List.copyOf(conditions);
    }

    public boolean isValid() {
        // Text must be non-blank and at most 128 characters, so 129 fails. An empty target passes,
        // and NpcDialog.isValid skips blank targets when matching node ids.
        if (this.text == null || this.text.isBlank() || this.text.length() > 128 || this.targetNodeId == null) {
            return false;
        }
        for (NpcDialogCondition condition : this.conditions) {
            if (!condition.isValid()) {
                return false;
            }
        }
        return true;
    }
}
