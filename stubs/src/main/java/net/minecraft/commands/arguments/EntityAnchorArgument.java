// Stand-in for the host's EntityAnchorArgument: written from luna_npc's calls, not the real class.
package net.minecraft.commands.arguments;

/** Which point of an entity a look-at aims from. */
public final class EntityAnchorArgument {
    private EntityAnchorArgument() {
    }

    public enum Anchor {
        FEET, EYES
    }
}
