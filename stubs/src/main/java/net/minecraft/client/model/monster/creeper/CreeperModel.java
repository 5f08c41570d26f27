// Stand-in for the host's CreeperModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.monster.creeper;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.CreeperRenderState;

public class CreeperModel extends EntityModel<CreeperRenderState> {
    public CreeperModel(ModelPart root) {
        super(root);
    }
}
