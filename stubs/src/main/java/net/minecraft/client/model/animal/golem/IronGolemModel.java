// Stand-in for the host's IronGolemModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.animal.golem;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.IronGolemRenderState;

public class IronGolemModel extends EntityModel<IronGolemRenderState> {
    public IronGolemModel(ModelPart root) {
        super(root);
    }
}
