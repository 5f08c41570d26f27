package net.syredor.luna_npc.client;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.syredor.luna_npc.api.LunaStick;

/**
 * The current player's stick grants, as the server last reported. The mod's own sticks gate on
 * this so non-admins can only use the sticks they have been granted; admins can use them all.
 */
public final class ClientStickPermissions {
    private static boolean admin;
    private static Set<LunaStick> allowed = EnumSet.noneOf(LunaStick.class);

    private ClientStickPermissions() {}

    public static void set(boolean isAdmin, List<LunaStick> allowedSticks) {
        admin = isAdmin;
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, hence the explicit
        // empty branch.
        allowed = allowedSticks.isEmpty() ? EnumSet.noneOf(LunaStick.class) : EnumSet.copyOf(allowedSticks);
    }

    public static boolean admin() {
        return admin;
    }

    public static boolean canUse(LunaStick stick) {
        // An admin passes for every stick, whatever the grant set holds.
        return admin || allowed.contains(stick);
    }
}
