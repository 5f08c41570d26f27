// Stand-in for the host's LevelBasedPermissionSet: written from luna_npc's calls, not the real class.
package net.minecraft.server.permissions;

/** The permissions of one op level. */
public enum LevelBasedPermissionSet implements PermissionSet {
    ALL(0), MODERATOR(1), GAMEMASTER(2), ADMIN(3), OWNER(4);

    private final int level;

    LevelBasedPermissionSet(int level) {
        this.level = level;
    }

    @Override
    public int level() {
        return level;
    }
}
