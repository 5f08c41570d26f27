// Stand-in for the host's AdultFoxModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.animal.fox;

import net.minecraft.client.model.geom.ModelPart;

public class AdultFoxModel extends FoxModel {
    public AdultFoxModel(ModelPart root) {
        super(root);
    }
}
