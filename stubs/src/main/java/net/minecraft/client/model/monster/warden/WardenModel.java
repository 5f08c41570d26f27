// Stand-in for the host's WardenModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.monster.warden;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.WardenRenderState;

public class WardenModel extends EntityModel<WardenRenderState> {
    public WardenModel(ModelPart root) {
        super(root);
    }
}
