// Stand-in for the host's PermissionCheck: written from luna_npc's calls, not the real interface.
package net.minecraft.server.permissions;

/** A test on a permission set. */
@FunctionalInterface
public interface PermissionCheck {
    boolean check(PermissionSet permissions);

    /** Passes for sets granting at least this op level. */
    static PermissionCheck atLeast(int level) {
        return permissions -> permissions != null && permissions.level() >= level;
    }
}
