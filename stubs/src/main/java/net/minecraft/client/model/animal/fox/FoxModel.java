// Stand-in for the host's FoxModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.animal.fox;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.FoxRenderState;

public class FoxModel extends EntityModel<FoxRenderState> {
    public final ModelPart head;

    public FoxModel(ModelPart root) {
        super(root);
        this.head = root.getChild("head");
    }
}
