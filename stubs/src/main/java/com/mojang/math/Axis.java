// Stand-in for the host's Axis: written from luna_npc's calls, not the real class.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis that turns an angle in radians into a joml rotation. */
@FunctionalInterface
public interface Axis {
    Axis XP = radians -> new Quaternionf().rotationX(radians);
    Axis YP = radians -> new Quaternionf().rotationY(radians);
    Axis ZP = radians -> new Quaternionf().rotationZ(radians);

    Quaternionf rotation(float radians);
}
