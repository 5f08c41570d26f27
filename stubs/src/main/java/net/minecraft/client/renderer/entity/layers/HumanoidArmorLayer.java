// Stand-in for the host's HumanoidArmorLayer: written from luna_npc's calls, not the real class.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

/** Draws worn armor with the given armor models; keeps them, draws nothing. */
public class HumanoidArmorLayer<S extends HumanoidRenderState, M extends HumanoidModel<S>, A extends HumanoidModel<S>>
        extends RenderLayer<S, M> {
    private final ArmorModelSet<A> armorModels;
    private final EquipmentRenderer equipmentRenderer;

    public HumanoidArmorLayer(RenderLayerParent<S, M> renderer, ArmorModelSet<A> armorModels, EquipmentRenderer equipmentRenderer) {
        super(renderer);
        this.armorModels = armorModels;
        this.equipmentRenderer = equipmentRenderer;
    }

    public ArmorModelSet<A> armorModels() {
        return armorModels;
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state, float yRot, float xRot) {
    }
}
