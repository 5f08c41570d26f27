// Stand-in for the host's IllagerModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.monster.illager;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.IllagerRenderState;

public class IllagerModel extends EntityModel<IllagerRenderState> {
    public IllagerModel(ModelPart root) {
        super(root);
    }
}
