// Stand-in for the host's Coordinates: written from luna_npc's calls, not the real interface.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

/** Parsed coordinates, absolute or relative to the source's position ("~"). */
public interface Coordinates {
    Vec3 getPosition(CommandSourceStack source);
}
