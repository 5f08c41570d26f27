// Stand-in for the host's VillagerModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.npc;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;

public class VillagerModel extends EntityModel<VillagerRenderState> {
    public VillagerModel(ModelPart root) {
        super(root);
    }
}
