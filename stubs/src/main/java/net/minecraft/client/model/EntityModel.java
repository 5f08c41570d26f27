// Stand-in for the host's EntityModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** A tree of model parts posed from a render state; nothing is drawn. */
public abstract class EntityModel<T extends EntityRenderState> {
    protected final ModelPart root;

    protected EntityModel(ModelPart root) {
        this.root = root;
    }

    public final ModelPart root() {
        return root;
    }

    /** Puts every part back to its initial pose; subclasses pose the parts after calling this. */
    public void setupAnim(T state) {
        resetPose();
    }

    public final void resetPose() {
        root.getAllParts().forEach(ModelPart::resetPose);
    }
}
