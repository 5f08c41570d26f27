// Stand-in for the host's BatModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.ambient;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.BatRenderState;

public class BatModel extends EntityModel<BatRenderState> {
    public BatModel(ModelPart root) {
        super(root);
    }
}
