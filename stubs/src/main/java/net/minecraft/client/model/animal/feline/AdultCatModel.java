// Stand-in for the host's AdultCatModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.animal.feline;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.CatRenderState;

public class AdultCatModel extends EntityModel<CatRenderState> {
    public AdultCatModel(ModelPart root) {
        super(root);
    }
}
