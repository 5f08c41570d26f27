// Stand-in for the host's GoatModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.animal.goat;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.GoatRenderState;

public class GoatModel extends EntityModel<GoatRenderState> {
    public GoatModel(ModelPart root) {
        super(root);
    }
}
