// Stand-in for the host's AdultArmadilloModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.animal.armadillo;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.ArmadilloRenderState;

public class AdultArmadilloModel extends EntityModel<ArmadilloRenderState> {
    public AdultArmadilloModel(ModelPart root) {
        super(root);
    }
}
