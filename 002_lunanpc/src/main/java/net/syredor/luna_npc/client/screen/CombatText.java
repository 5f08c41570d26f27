package net.syredor.luna_npc.client.screen;

import java.math.BigDecimal;
import java.util.Optional;

/** Text form of the numbers typed into the combat editors' boxes. */
final class CombatText {
    private CombatText() {
    }

    /**
     * Whole numbers print without decimals and anything else in its shortest exact form, so a
     * prefilled box never rounds the stored value. Example: 12.0 gives "12" and 0.25 gives "0.25".
     */
    static String number(float value) {
        if (!Float.isFinite(value)) {
            return "0";
        }
        if (value == Math.rint(value) && Math.abs(value) < 1.0e15f) {
            return String.valueOf((long) value);
        }
        return new BigDecimal(Float.toString(value)).stripTrailingZeros().toPlainString();
    }

    /**
     * Empty when the text is blank, is no number or is not finite, so the caller keeps its last
     * value while the user is still typing. A comma is read as the decimal point.
     */
    static Optional<Float> parse(String text) {
        if (text == null || text.isBlank()) {
            return Optional.empty();
        }
        try {
            float value = Float.parseFloat(text.trim().replace(',', '.'));
            return Float.isFinite(value) ? Optional.of(value) : Optional.empty();
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
}
