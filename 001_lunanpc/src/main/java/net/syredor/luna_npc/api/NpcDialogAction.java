/*
 * Describes one action fired by a dialogue node: a type plus generic operands, each read or
 * ignored depending on the type. The map codec makes every operand optional. The network codec
 * writes all eight fields in order, and the compact constructor freezes the item list. isValid
 * applies shared limits first, then one per-type rule, using parseLunaId for the bodyguard's id.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * An action fired by a dialogue node. An action holds a type and its operands: a string, an int, items, a quest,
 * an anchor position with its dimension, and a flag.
 */
public record NpcDialogAction(
        NpcDialogActionType type,
        String stringArg,
        int intArg,
        List<NpcTradeStack> items,
        NpcQuest quest,
        BlockPos anchor,
        String anchorDimension,
        boolean flag) {

    /**
     * Codec fallback for an action without a "quest" key, so non-quest actions need not carry one.
     */
    private static final NpcQuest BLANK_QUEST = new NpcQuest("", "", "", "", List.of(), NpcQuestCompletion.TURN_IN, 0, 0, 0, List.of(), false, List.of());

    /**
     * List stream codec built once from the stack codec and shared by the encoder and decoder.
     */
    private static final StreamCodec<ByteBuf, List<NpcTradeStack>> ITEM_LIST =
            NpcTradeStack.STREAM_CODEC.apply(ByteBufCodecs.list());

    /**
     * Only "type" is required; the other operands fall back to empty string, 0, empty list, the
     * blank quest, BlockPos.ZERO, empty dimension and false.
     */
    public static final Codec<NpcDialogAction> CODEC = RecordCodecBuilder.create(i -> i.group(
            NpcDialogActionType.CODEC.fieldOf("type").forGetter(NpcDialogAction::type),
            Codec.STRING.optionalFieldOf("arg", "").forGetter(NpcDialogAction::stringArg),
            Codec.INT.optionalFieldOf("int", 0).forGetter(NpcDialogAction::intArg),
            NpcTradeStack.CODEC.listOf().optionalFieldOf("items", List.of()).forGetter(NpcDialogAction::items),
            NpcQuest.CODEC.optionalFieldOf("quest", BLANK_QUEST).forGetter(NpcDialogAction::quest),
            net.minecraft.core.BlockPos.CODEC.optionalFieldOf("anchor", net.minecraft.core.BlockPos.ZERO).forGetter(NpcDialogAction::anchor),
            Codec.STRING.optionalFieldOf("anchor_dim", "").forGetter(NpcDialogAction::anchorDimension),
            Codec.BOOL.optionalFieldOf("flag", false).forGetter(NpcDialogAction::flag)
    ).apply(i, NpcDialogAction::new));

    /**
     * Encoder and decoder must keep the same field order.
     */
    public static final StreamCodec<ByteBuf, NpcDialogAction> STREAM_CODEC = StreamCodec.of(
            (buf, a) -> {
                NpcDialogActionType.STREAM_CODEC.encode(buf, a.type());
                ByteBufCodecs.STRING_UTF8.encode(buf, a.stringArg());
                ByteBufCodecs.VAR_INT.encode(buf, a.intArg());
                ITEM_LIST.encode(buf, a.items());
                NpcQuest.STREAM_CODEC.encode(buf, a.quest());
                net.minecraft.core.BlockPos.STREAM_CODEC.encode(buf, a.anchor());
                ByteBufCodecs.STRING_UTF8.encode(buf, a.anchorDimension());
                ByteBufCodecs.BOOL.encode(buf, a.flag());
            },
            buf -> new NpcDialogAction(
                    NpcDialogActionType.STREAM_CODEC.decode(buf),
                    ByteBufCodecs.STRING_UTF8.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ITEM_LIST.decode(buf),
                    NpcQuest.STREAM_CODEC.decode(buf),
                    net.minecraft.core.BlockPos.STREAM_CODEC.decode(buf),
                    ByteBufCodecs.STRING_UTF8.decode(buf),
                    ByteBufCodecs.BOOL.decode(buf)
            )
    );

    /**
     * List.copyOf gives an unmodifiable copy and throws on a null list or null element, so items
     * is never null afterwards.
     */
    public NpcDialogAction {
        items = List.copyOf(items);
    }

    /** Parses a Luna Id; -1 when the text is null or not a number. */
    public static long parseLunaId(String s) {
        // Null input throws NullPointerException at strip(), which the catch turns into -1.
        try {
            // Surrounding whitespace is dropped first: " 42 " gives 42. A negative number such as
            // "-5" is returned as is.
            return Long.parseLong(s.strip());
        } catch (NumberFormatException | NullPointerException ex) {
            return -1L;
        }
    }

    /** Whether the action has a type, its operands are present and in range, and every item is valid. */
    public boolean isValid() {
        // Shared limits for all types: intArg may not be negative and at most 27 item stacks are
        // allowed.
        if (type == null || stringArg == null || anchorDimension == null || quest == null
                || intArg < 0 || items.size() > 27) return false;
        for (NpcTradeStack stack : items) if (!stack.isValid()) return false;
        // Each listed type adds one rule; the others pass once the shared checks hold.
        return switch (type) {
            case ASSIGN_QUEST -> quest.isValid();
            case GIVE_XP -> intArg <= 1000;
            case MOVE_TO_ANCHOR -> intArg <= 64;
            // The string must parse to an id of 0 or more, so "abc" (parsed as -1) and "-5" both
            // fail; the int is capped at 360000.
            case GIVE_BODYGUARD -> parseLunaId(stringArg) >= 0 && intArg <= 360000;
            // Exact, case-sensitive match against the four order words, so "Follow" fails.
            case ORDER_BODYGUARDS -> BODYGUARD_ORDERS.contains(stringArg);
            default -> true;
        };
    }

    /** The orders {@code ORDER_BODYGUARDS} may carry in its string operand. */
    public static final List<String> BODYGUARD_ORDERS = List.of("follow", "stay", "home", "dismiss");
}
