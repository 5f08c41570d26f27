package net.syredor.luna_npc.api;

/** How a NPC responds to threats. {@code id} is the string token. */
public enum ReactionMode {
    AGGRESSIVE("aggressive"),
    DEFENSIVE("defensive"),
    PASSIVE("passive"),
    FEARFUL("fearful");

    private final String id;
    ReactionMode(String id) { this.id = id; }

    public String id() { return id; }

    /** The mode with this id, or {@link #AGGRESSIVE} if none matches. */
    public static ReactionMode fromId(String id) {
        // Unknown ids, null, and case mismatches all fall back to AGGRESSIVE.
        for (ReactionMode m : values()) if (m.id.equals(id)) return m;
        return AGGRESSIVE;
    }
}
