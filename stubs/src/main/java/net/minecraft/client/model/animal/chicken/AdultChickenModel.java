// Stand-in for the host's AdultChickenModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.animal.chicken;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.ChickenRenderState;

public class AdultChickenModel extends EntityModel<ChickenRenderState> {
    public AdultChickenModel(ModelPart root) {
        super(root);
    }
}
