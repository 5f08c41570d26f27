// Stand-in for the host's WitchModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.monster.witch;

import net.minecraft.client.model.HeadedModel;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.WitchRenderState;

public class WitchModel extends EntityModel<WitchRenderState> implements HeadedModel {
    public WitchModel(ModelPart root) {
        super(root);
    }

    @Override
    public ModelPart getHead() {
        return root().getChild("head");
    }
}
