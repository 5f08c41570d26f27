// Stand-in for the host's Camera: written from luna_npc's calls, not the real class.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** Where the client looks from; keeps the position it is given. */
public class Camera {
    private Vec3 position = Vec3.ZERO;

    public Vec3 position() {
        return position;
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }
}
