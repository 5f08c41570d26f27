package net.syredor.luna_npc.api;

/**
 * Metadata for one custom skin: its id, display name, arm model and origin.
 */
public record NpcSkin(String id, String name, NpcSkinArms arms, String source) {
    /** Player-model type used by custom skins. */
    public static final String MODEL_TYPE = "player";

    /** Returns model settings for this custom skin. */
    public NpcModelSettings asModel() {
        // Starts from the defaults each time, with the "player" model keyed by this skin's id.
        return NpcModelSettings.defaults().withModel(MODEL_TYPE, id);
    }
}
