// Stand-in for the host's AllayModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.animal.allay;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AllayRenderState;

public class AllayModel extends EntityModel<AllayRenderState> {
    public AllayModel(ModelPart root) {
        super(root);
    }
}
