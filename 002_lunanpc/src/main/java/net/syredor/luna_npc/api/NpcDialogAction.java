/*
 * Describes one step a dialog node performs, tagged by its type. It carries a shared set of
 * loosely typed arguments: a string, an int, an item list, a quest, a position with a dimension
 * string, and a flag. Which of these matter depends on the type. It reads from data files through
 * CODEC, where only the type is required, and travels over the network through STREAM_CODEC.
 * isValid applies common limits first and then per-type limits.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record NpcDialogAction(NpcDialogActionType type, String stringArg, int intArg, List<NpcTradeStack> items, NpcQuest quest, BlockPos anchor, String anchorDimension, boolean flag) {
    // Default quest used when an action carries none
    private static final NpcQuest BLANK_QUEST = new NpcQuest("", "", "", "", List.of(), NpcQuestCompletion.TURN_IN, 0, 0, 0, List.of(), false, List.of());

    /**
     * List codec for the item stacks, reused by both directions of STREAM_CODEC.
     */
    private static final StreamCodec<ByteBuf, List<NpcTradeStack>> ITEM_LIST = NpcTradeStack.STREAM_CODEC.apply(ByteBufCodecs.list());

    /**
     * Only "type" must be present. A missing quest falls back to BLANK_QUEST and a missing anchor
     * to BlockPos.ZERO, so quest and anchor are non-null after a data-file read.
     */
    public static final Codec<NpcDialogAction> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            NpcDialogActionType.CODEC.fieldOf("type")
                    .forGetter(NpcDialogAction::type),
            Codec.STRING.optionalFieldOf("arg", "").forGetter(NpcDialogAction::stringArg),
            Codec.INT.optionalFieldOf("int", 0).forGetter(NpcDialogAction::intArg),
            NpcTradeStack.CODEC.listOf().optionalFieldOf("items", List.of()).forGetter(NpcDialogAction::items),
            NpcQuest.CODEC.optionalFieldOf("quest", BLANK_QUEST)
                    .forGetter(NpcDialogAction::quest),
            BlockPos.CODEC.optionalFieldOf("anchor", BlockPos.ZERO).forGetter(NpcDialogAction::anchor),
            Codec.STRING.optionalFieldOf("anchor_dim", "").forGetter(NpcDialogAction::anchorDimension),
            Codec.BOOL.optionalFieldOf("flag", false).forGetter(NpcDialogAction::flag)
    ).apply(instance, NpcDialogAction::new));

    public static final StreamCodec<ByteBuf, NpcDialogAction> STREAM_CODEC = StreamCodec.of(
            (buffer, action) -> {
                // Fields go out in the same order the decoder reads them back. The quest is
                // written in full even for types that do not use it.
                NpcDialogActionType.STREAM_CODEC.encode(buffer, action.type());
                ByteBufCodecs.STRING_UTF8.encode(buffer, action.stringArg());
                ByteBufCodecs.VAR_INT.encode(buffer, action.intArg());
                ITEM_LIST.encode(buffer, action.items());
                NpcQuest.STREAM_CODEC.encode(buffer, action.quest());
                BlockPos.STREAM_CODEC.encode(buffer, action.anchor());
                ByteBufCodecs.STRING_UTF8.encode(buffer, action.anchorDimension());
                ByteBufCodecs.BOOL.encode(buffer, action.flag());
            },
            buffer -> new NpcDialogAction(
                    NpcDialogActionType.STREAM_CODEC.decode(buffer),
                    ByteBufCodecs.STRING_UTF8.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ITEM_LIST.decode(buffer),
                    NpcQuest.STREAM_CODEC.decode(buffer),
                    BlockPos.STREAM_CODEC.decode(buffer),
                    ByteBufCodecs.STRING_UTF8.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer)
            )
    );

    public NpcDialogAction {
        // Copies items into an unmodifiable list; a null list or a null element throws here.
        items = List.copyOf(items);
    }

    public boolean isValid() {
        // Checks shared by all types: no null strings or quest, no negative int, and at most 27
        // item stacks, so 28 stacks fail whatever the type.
        if (this.type == null
                || this.stringArg == null
                || this.anchorDimension == null
                || this.quest == null
                || this.intArg < 0
                || this.items.size() > 27) {
            return false;
        }
        // Every item stack must pass its own check before the per-type rules run.
        for (NpcTradeStack item : this.items) {
            if (!item.isValid()) {
                return false;
            }
        }
        // Adds per-type upper bounds on top of the shared ones. ASSIGN_QUEST needs a valid quest,
        // GIVE_XP accepts intArg 0 to 1000 (1001 fails), and MOVE_TO_ANCHOR accepts 0 to 64. Other
        // types need nothing more.
        return switch (this.type) {
            case ASSIGN_QUEST -> this.quest.isValid();
            case GIVE_XP -> this.intArg <= 1000;
            case MOVE_TO_ANCHOR -> this.intArg <= 64;
            default -> true;
        };
    }
}
