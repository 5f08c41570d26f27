/*
 * Holds one NPC conversation as a graph of nodes reached by id, with a start node id and two story
 * flags. It converts to and from data-file form through CODEC and to and from network bytes
 * through STREAM_CODEC. Nested nodes carry their own codecs, so each level encodes its children by
 * delegation. nodeById does the lookups that hasStart builds on. isValid checks every node and
 * collects their ids, then checks the start id and choice targets against those ids.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record NpcDialog(String dialogId, String name, String startNodeId, List<NpcDialogNode> nodes, boolean storySurvivesNpcDeath, boolean storySurvivesPlayerDeath) {
    /**
     * Length-prefixed list codec built from the node codec, shared by the encoder and decoder
     * below.
     */
    private static final StreamCodec<ByteBuf, List<NpcDialogNode>> NODE_LIST = NpcDialogNode.STREAM_CODEC.apply(ByteBufCodecs.list());

    /**
     * Every field is optional when reading saved data. Missing ones fall back to empty strings, no
     * nodes, survive_npc_death false and survive_player_death true, which are the same values
     * defaults() uses.
     */
    public static final Codec<NpcDialog> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.optionalFieldOf("id", "").forGetter(NpcDialog::dialogId),
            Codec.STRING.optionalFieldOf("name", "").forGetter(NpcDialog::name),
            Codec.STRING.optionalFieldOf("start", "").forGetter(NpcDialog::startNodeId),
            NpcDialogNode.CODEC.listOf().optionalFieldOf("nodes", List.of()).forGetter(NpcDialog::nodes),
            Codec.BOOL.optionalFieldOf("survive_npc_death", false).forGetter(NpcDialog::storySurvivesNpcDeath),
            Codec.BOOL.optionalFieldOf("survive_player_death", true).forGetter(NpcDialog::storySurvivesPlayerDeath)
    ).apply(instance, NpcDialog::new));

    public static final StreamCodec<ByteBuf, NpcDialog> STREAM_CODEC = StreamCodec.of(
            (buffer, dialog) -> {
                // The write order must match the decoder's read order field for field, because the
                // stream carries no names. Adding a field means changing both sides together.
                ByteBufCodecs.STRING_UTF8.encode(buffer, dialog.dialogId());
                ByteBufCodecs.STRING_UTF8.encode(buffer, dialog.name());
                ByteBufCodecs.STRING_UTF8.encode(buffer, dialog.startNodeId());
                NODE_LIST.encode(buffer, dialog.nodes());
                ByteBufCodecs.BOOL.encode(buffer, dialog.storySurvivesNpcDeath());
                ByteBufCodecs.BOOL.encode(buffer, dialog.storySurvivesPlayerDeath());
            },
            buffer -> new NpcDialog(
                    ByteBufCodecs.STRING_UTF8.decode(buffer),
                    ByteBufCodecs.STRING_UTF8.decode(buffer),
                    ByteBufCodecs.STRING_UTF8.decode(buffer),
                    NODE_LIST.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer)
            )
    );

    public NpcDialog {
        // Makes the node list unmodifiable so a dialog cannot be changed through its list.
        // List.copyOf throws on a null list or a null element.
        nodes = List.copyOf(nodes);
    }

    public static NpcDialog defaults() {
        return new NpcDialog("", "", "", List.of(), false, true);
    }

    /**
     * Linear scan that returns the first node whose id equals the argument, or null when none
     * does. With duplicate ids, the later nodes are never returned.
     */
    public NpcDialogNode nodeById(String id) {
        for (NpcDialogNode node : this.nodes) {
            if (node.nodeId().equals(id)) {
                return node;
            }
        }
        return null;
    }

    public boolean hasStart() {
        // A blank start id counts as no start without any lookup; otherwise the id must name an
        // existing node.
        return !this.startNodeId.isBlank() && this.nodeById(this.startNodeId) != null;
    }

    public boolean isValid() {
        if (this.dialogId == null || this.name == null || this.startNodeId == null || this.nodes == null) {
            return false;
        }
        // Every node must be valid and have a unique id
        Set<String> ids = new HashSet<>();
        for (NpcDialogNode node : this.nodes) {
            // HashSet.add returns false for an id already seen, so nodes "a", "b", "a" fail on the
            // third node.
            if (!node.isValid() || !ids.add(node.nodeId())) {
                return false;
            }
        }
        // A dialog with no nodes passes even when its start id is set, for example start "intro"
        // with an empty list.
        if (this.nodes.isEmpty()) {
            return true;
        }
        if (!ids.contains(this.startNodeId)) {
            return false;
        }
        // Non-blank choice targets must point to an existing node
        for (NpcDialogNode node : this.nodes) {
            for (NpcDialogChoice choice : node.choices()) {
                // A blank target is allowed and skipped here; only a non-blank one must match a
                // node id.
                if (!choice.targetNodeId().isBlank() && !ids.contains(choice.targetNodeId())) {
                    return false;
                }
            }
        }
        return true;
    }
}
