package net.syredor.luna_npc.api;

import java.util.Locale;

/**
 * Reasons why a custom skin operation was rejected or could not be completed.
 */
public enum NpcSkinFailure {
    /**
     * Translation keys come from constant names: NO_SUCH_PLAYER becomes
     * message.luna_npc.skin.no_such_player, so renaming a constant changes its key.
     */
    INVALID_INPUT,
    NO_SUCH_PLAYER,
    NO_CUSTOM_SKIN,
    BLOCKED_ADDRESS,
    NETWORK_ERROR,
    TOO_LARGE,
    NOT_A_PNG,
    WRONG_SIZE,
    INVALID_NAME,
    LIMIT_REACHED,
    NO_SUCH_SKIN;

    /**
     * Returns the translation key for this failure.
     *
     * @return gameplay-message translation key
     */
    public String translationKey() {
        return "message.luna_npc.skin." + name().toLowerCase(Locale.ROOT);
    }
}
