// Stand-in for the host's VillagerModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.npc;

import net.minecraft.client.model.HeadedModel;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;

public class VillagerModel extends EntityModel<VillagerRenderState> implements HeadedModel {
    public VillagerModel(ModelPart root) {
        super(root);
    }

    @Override
    public ModelPart getHead() {
        return root().getChild("head");
    }
}
