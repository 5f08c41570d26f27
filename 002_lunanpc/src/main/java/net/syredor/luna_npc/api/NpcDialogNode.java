/*
 * Holds one step of a dialog: the id other parts refer to it by, the speaker's line, the choices
 * offered, and the actions it runs. It also holds two sound ids and two integer graph coordinates.
 * Choices and actions are nested records with their own codecs, which this record's CODEC and
 * STREAM_CODEC delegate to through list codecs. isValid checks the node's own fields and then
 * every choice and action. One bad nested entry therefore invalidates the node and, through
 * NpcDialog.isValid, the whole dialog.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public record NpcDialogNode(
        String nodeId,
        String speakerLine,
        List<NpcDialogChoice> choices,
        List<NpcDialogAction> actions,
        String interactSound,
        String triggerSound,
        int graphX,
        int graphY
) {
    /**
     * Length-prefixed list codecs for the nested records, shared by the encoder and decoder.
     */
    private static final StreamCodec<ByteBuf, List<NpcDialogChoice>> CHOICE_LIST = NpcDialogChoice.STREAM_CODEC.apply(ByteBufCodecs.list());
    private static final StreamCodec<ByteBuf, List<NpcDialogAction>> ACTION_LIST = NpcDialogAction.STREAM_CODEC.apply(ByteBufCodecs.list());

    /**
     * Only "id" is required; other fields default to empty strings, empty lists and 0 coordinates.
     */
    public static final Codec<NpcDialogNode> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("id").forGetter(NpcDialogNode::nodeId),
            Codec.STRING.optionalFieldOf("line", "").forGetter(NpcDialogNode::speakerLine),
            NpcDialogChoice.CODEC.listOf().optionalFieldOf("choices", List.of()).forGetter(NpcDialogNode::choices),
            NpcDialogAction.CODEC.listOf().optionalFieldOf("actions", List.of()).forGetter(NpcDialogNode::actions),
            Codec.STRING.optionalFieldOf("interact_sound", "").forGetter(NpcDialogNode::interactSound),
            Codec.STRING.optionalFieldOf("trigger_sound", "").forGetter(NpcDialogNode::triggerSound),
            Codec.INT.optionalFieldOf("x", 0).forGetter(NpcDialogNode::graphX),
            Codec.INT.optionalFieldOf("y", 0).forGetter(NpcDialogNode::graphY)
    ).apply(instance, NpcDialogNode::new));

    public static final StreamCodec<ByteBuf, NpcDialogNode> STREAM_CODEC = StreamCodec.of(
            (buffer, node) -> {
                // Same order as the decoder reads, since the stream has no field names to realign
                // on.
                ByteBufCodecs.STRING_UTF8.encode(buffer, node.nodeId());
                ByteBufCodecs.STRING_UTF8.encode(buffer, node.speakerLine());
                CHOICE_LIST.encode(buffer, node.choices());
                ACTION_LIST.encode(buffer, node.actions());
                ByteBufCodecs.STRING_UTF8.encode(buffer, node.interactSound());
                ByteBufCodecs.STRING_UTF8.encode(buffer, node.triggerSound());
                // Coordinates go out as var-ints, so small non-negative values take fewer bytes.
                ByteBufCodecs.VAR_INT.encode(buffer, node.graphX());
                ByteBufCodecs.VAR_INT.encode(buffer, node.graphY());
            },
            buffer -> new NpcDialogNode(
                    ByteBufCodecs.STRING_UTF8.decode(buffer),
                    ByteBufCodecs.STRING_UTF8.decode(buffer),
                    CHOICE_LIST.decode(buffer),
                    ACTION_LIST.decode(buffer),
                    ByteBufCodecs.STRING_UTF8.decode(buffer),
                    ByteBufCodecs.STRING_UTF8.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer)
            )
    );

    public NpcDialogNode {
        // Unmodifiable copies; a null list or a null element throws.
        choices = List.copyOf(choices);
        actions = List.copyOf(actions);
    }

    public boolean isValid() {
        // The id must be non-blank and the speaker line at most 512 characters, so 513 fails while
        // an empty line passes.
        if (this.nodeId == null || this.nodeId.isBlank() || this.speakerLine == null || this.speakerLine.length() > 512 || !isValidSoundId(this.interactSound) || !isValidSoundId(this.triggerSound)) {
            return false;
        }
        for (NpcDialogChoice choice : this.choices) {
            if (!choice.isValid()) {
                return false;
            }
        }
        for (NpcDialogAction action : this.actions) {
            if (!action.isValid()) {
                return false;
            }
        }
        return true;
    }

    // An empty sound id means no sound
    private static boolean isValidSoundId(String soundId) {
        // A non-empty id must parse as an Identifier. tryParse returns null on a malformed id,
        // which fails the check.
        return soundId != null && (soundId.isEmpty() || Identifier.tryParse(soundId) != null);
    }
}
