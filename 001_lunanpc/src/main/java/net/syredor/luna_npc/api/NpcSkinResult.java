package net.syredor.luna_npc.api;

/**
 * Immutable result of a skin operation.
 *
 * <p>Holds a resolved skin on success, or a failure on rejection.</p>
 */
public record NpcSkinResult(NpcSkin skin, NpcSkinFailure failure) {
    /**
     * Returns a successful result containing {@code skin}.
     *
     * @param skin resolved skin metadata
     * @return immutable success result
     */
    public static NpcSkinResult success(NpcSkin skin) { return new NpcSkinResult(skin, null); }

    /**
     * Returns a failed result containing {@code failure}.
     *
     * @param failure reason the operation was rejected
     * @return immutable failed result
     */
    public static NpcSkinResult failed(NpcSkinFailure failure) { return new NpcSkinResult(null, failure); }

    /**
     * Returns whether this result contains a successful skin.
     *
     * @return {@code true} when {@link #skin()} is populated
     */
    public boolean succeeded() { return skin != null; }
}
