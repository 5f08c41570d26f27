// Stand-in for the host's SheepModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.animal.sheep;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.SheepRenderState;

public class SheepModel extends EntityModel<SheepRenderState> {
    public SheepModel(ModelPart root) {
        super(root);
    }
}
