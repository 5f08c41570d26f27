/*
 * Builds short display texts for the combat editor. Most enum labels are translation keys made
 * from a fixed prefix plus the constant's serialized name, so each constant needs a matching
 * language entry. The summary methods join these labels with numbers formatted by trim, comparator
 * glyphs and string arguments into one-line descriptions of conditions, actions and placements.
 */
package net.syredor.luna_npc.client.screen;

import java.util.Locale;

import net.syredor.luna_npc.api.NpcCombatAction;
import net.syredor.luna_npc.api.NpcCombatActionType;
import net.syredor.luna_npc.api.NpcCombatAttackKind;
import net.syredor.luna_npc.api.NpcCombatComparator;
import net.syredor.luna_npc.api.NpcCombatCondition;
import net.syredor.luna_npc.api.NpcCombatPlacement;
import net.syredor.luna_npc.api.NpcCombatTriggerType;
import net.syredor.luna_npc.api.NpcNavMode;
import net.syredor.luna_npc.api.NpcPlacementCentre;
import net.syredor.luna_npc.api.NpcPlacementShape;
import net.syredor.luna_npc.api.NpcTargetSelector;
import net.syredor.luna_npc.api.NpcValueSource;
import net.syredor.luna_npc.api.NpcValueSourceType;
import net.minecraft.network.chat.Component;

/** Short human-readable labels for combat enums and summaries. */
final class CombatLabels {
    private CombatLabels() {
    }

    static Component trigger(NpcCombatTriggerType type) {
        return Component.translatable("gui.luna_npc.combat.trigger." + type.getSerializedName());
    }

    static Component valueSource(NpcValueSourceType type) {
        return Component.translatable("gui.luna_npc.combat.value." + type.getSerializedName());
    }

    static Component action(NpcCombatActionType type) {
        return Component.translatable("gui.luna_npc.combat.action." + type.getSerializedName());
    }

    static Component target(NpcTargetSelector selector) {
        return Component.translatable("gui.luna_npc.combat.target." + selector.getSerializedName());
    }

    static Component centre(NpcPlacementCentre centre) {
        return Component.translatable("gui.luna_npc.combat.centre." + centre.getSerializedName());
    }

    static Component shape(NpcPlacementShape shape) {
        return Component.translatable("gui.luna_npc.combat.shape." + shape.getSerializedName());
    }

    static Component navMode(NpcNavMode mode) {
        return Component.translatable("gui.luna_npc.combat.nav." + mode.getSerializedName());
    }

    static Component attackKind(NpcCombatAttackKind kind) {
        return Component.translatable("gui.luna_npc.combat.kind." + kind.getSerializedName());
    }

    static Component yMode(int yMode) {
        // Out-of-range modes are clamped, so 5 uses the key ending in 2 and -1 the key ending in
        // 0.
        return Component.translatable("gui.luna_npc.combat.ymode." + Math.clamp(yMode, 0, 2));
    }

    static Component comparatorText(NpcCombatComparator comparator) {
        return Component.translatable("gui.luna_npc.combat.comparator." + comparator.getSerializedName());
    }

    /** Compact symbol for a comparator. */
    static String comparatorGlyph(NpcCombatComparator comparator) {
        // There is no default branch, so adding a comparator constant stops this switch from
        // compiling until it gets a glyph.
        return switch (comparator) {
            case LESS -> "<";
            case LESS_EQUAL -> "\u2264";
            case EQUAL -> "=";
            case NOT_EQUAL -> "\u2260";
            case GREATER_EQUAL -> "\u2265";
            case GREATER -> ">";
        };
    }

    static Component valueSourceSummary(NpcValueSource value) {
        return switch (value.type()) {
            // A constant shows its number; a random source shows its two bounds, so 2 and 5.5 give
            // "2..5.5".
            case CONSTANT -> Component.literal(trim(value.value()));
            case RANDOM -> Component.literal(trim(value.value()) + ".." + trim(value.value2()));
            // Flag and counter sources add their key, and radius-based counts add the radius, as
            // in "r8"; every other type shows only its label.
            case FLAG_VALUE, COUNTER_VALUE -> valueSource(value.type()).copy().append(" " + value.key());
            case HOSTILES_IN_RADIUS, PLAYERS_IN_RADIUS -> valueSource(value.type()).copy()
                    .append(" r" + value.radius());
            default -> valueSource(value.type());
        };
    }

    static Component conditionSummary(NpcCombatCondition condition) {
        Component body = valueSourceSummary(condition.left()).copy()
                .append(" " + comparatorGlyph(condition.comparator()) + " ")
                .append(valueSourceSummary(condition.right()));
        // A negated condition gets a "¬ " prefix in front of the whole comparison.
        return condition.negate() ? Component.literal("\u00ac ").append(body) : body;
    }

    static Component actionSummary(NpcCombatAction action) {
        String arg = action.stringArg();
        Component base = action(action.type());
        // The string argument is appended after a colon only when it is neither null nor blank.
        return arg == null || arg.isBlank() ? base : base.copy().append(": " + arg);
    }

    static Component placementSummary(NpcCombatPlacement placement) {
        return centre(placement.centre()).copy().append(" \u00b7 ").append(shape(placement.shape()));
    }

    private static String trim(float value) {
        // Whole values print without a decimal part, so 50.0 gives "50" and 12.5 gives "12.5";
        // Locale.ROOT keeps the dot as the decimal separator.
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.1f", value);
    }
}
