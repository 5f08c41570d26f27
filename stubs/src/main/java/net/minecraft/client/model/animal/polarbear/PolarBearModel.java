// Stand-in for the host's PolarBearModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.animal.polarbear;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.PolarBearRenderState;

public class PolarBearModel extends EntityModel<PolarBearRenderState> {
    public PolarBearModel(ModelPart root) {
        super(root);
    }
}
