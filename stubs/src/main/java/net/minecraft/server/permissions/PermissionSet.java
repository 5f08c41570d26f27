// Stand-in for the host's PermissionSet: written from luna_npc's calls, not the real interface.
package net.minecraft.server.permissions;

/** What a player or command source is allowed; the stand-in only knows op levels. */
public interface PermissionSet {
    /** The op level 0..4 this set grants. */
    int level();
}
