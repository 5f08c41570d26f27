// Stand-in for the host's PigModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.animal.pig;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public class PigModel extends EntityModel<LivingEntityRenderState> {
    public PigModel(ModelPart root) {
        super(root);
    }
}
