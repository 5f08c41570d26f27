// Stand-in for the host's SnowGolemModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.animal.golem;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public class SnowGolemModel extends EntityModel<LivingEntityRenderState> {
    public SnowGolemModel(ModelPart root) {
        super(root);
    }
}
