// Stand-in for the host's VexModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.monster.vex;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.VexRenderState;

public class VexModel extends EntityModel<VexRenderState> {
    public VexModel(ModelPart root) {
        super(root);
    }
}
