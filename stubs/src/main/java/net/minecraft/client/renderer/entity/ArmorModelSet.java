// Stand-in for the host's ArmorModelSet: written from luna_npc's calls, not the real class.
package net.minecraft.client.renderer.entity;

import java.util.function.Function;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;

/** One model per armor piece. */
public record ArmorModelSet<T>(T head, T chest, T legs, T feet) {
    /** Bakes the layer once per piece and builds each piece's model from it. */
    public static <T> ArmorModelSet<T> bake(ModelLayerLocation layer, EntityModelSet modelSet, Function<ModelPart, T> factory) {
        return new ArmorModelSet<>(
                factory.apply(modelSet.bakeLayer(layer)),
                factory.apply(modelSet.bakeLayer(layer)),
                factory.apply(modelSet.bakeLayer(layer)),
                factory.apply(modelSet.bakeLayer(layer)));
    }
}
