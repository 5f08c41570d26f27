// Stand-in for the host's LivingEntityRenderState: written from luna_npc's calls, not the real class.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.Pose;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float deathTime;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    public float scale = 1.0F;
    public float ageScale = 1.0F;
    public Pose pose;
    public boolean isBaby;
    public boolean isInWater;
    public boolean isUpsideDown;
}
