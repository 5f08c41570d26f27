/*
 * Wraps the vanilla held-item layer and passes each submit to it only when NpcModelCatalog marks
 * the NPC's model type as stretchable, so other types draw no held item through this layer.
 */
package net.syredor.luna_npc.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.syredor.luna_npc.npc.NpcModelCatalog;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

/**
 * Renders the NPC's held item through the vanilla layer, but only for stretchable
 * model types.
 */
public class NpcHeldItemLayer extends RenderLayer<NpcRenderState, EntityModel<NpcRenderState>> {
    private final ItemInHandLayer vanillaLayer;

    public NpcHeldItemLayer(RenderLayerParent<NpcRenderState, EntityModel<NpcRenderState>> parent) {
        super(parent);
        // Shares the renderer as its parent, so it works with whichever model NpcRenderer has
        // swapped in for the frame.
        vanillaLayer = new ItemInHandLayer(parent);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light,
                       NpcRenderState state, float yRot, float xRot) {
        // Checked every frame from the extracted state, since the model type can change at
        // runtime.
        if (NpcModelCatalog.isStretchable(state.modelType)) {
            vanillaLayer.submit(poseStack, collector, light, state, yRot, xRot);
        }
    }
}
