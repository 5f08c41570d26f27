// Stand-in for the host's MagmaCubeModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.monster.slime;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.SlimeRenderState;

public class MagmaCubeModel extends EntityModel<SlimeRenderState> {
    public MagmaCubeModel(ModelPart root) {
        super(root);
    }
}
