// Stand-in for the host's AdultRabbitModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.animal.rabbit;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.RabbitRenderState;

public class AdultRabbitModel extends EntityModel<RabbitRenderState> {
    public AdultRabbitModel(ModelPart root) {
        super(root);
    }
}
