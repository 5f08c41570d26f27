// Stand-in for the host's PandaModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.animal.panda;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.PandaRenderState;

public class PandaModel extends EntityModel<PandaRenderState> {
    public PandaModel(ModelPart root) {
        super(root);
    }
}
