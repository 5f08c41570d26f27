// Stand-in for the host's AdultAxolotlModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.animal.axolotl;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AxolotlRenderState;

public class AdultAxolotlModel extends EntityModel<AxolotlRenderState> {
    public AdultAxolotlModel(ModelPart root) {
        super(root);
    }
}
