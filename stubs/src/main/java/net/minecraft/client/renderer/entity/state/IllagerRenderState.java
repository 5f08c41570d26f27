// Stand-in for the host's IllagerRenderState: written from luna_npc's calls, not the real class.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.monster.illager.AbstractIllager;

public class IllagerRenderState extends ArmedEntityRenderState {
    public AbstractIllager.IllagerArmPose armPose;
}
