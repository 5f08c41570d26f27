// Stand-in for the host's SlimeModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.monster.slime;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.SlimeRenderState;

public class SlimeModel extends EntityModel<SlimeRenderState> {
    public SlimeModel(ModelPart root) {
        super(root);
    }
}
