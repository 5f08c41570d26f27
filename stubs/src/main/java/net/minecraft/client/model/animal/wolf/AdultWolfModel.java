// Stand-in for the host's AdultWolfModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.animal.wolf;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.WolfRenderState;

public class AdultWolfModel extends EntityModel<WolfRenderState> {
    public AdultWolfModel(ModelPart root) {
        super(root);
    }
}
