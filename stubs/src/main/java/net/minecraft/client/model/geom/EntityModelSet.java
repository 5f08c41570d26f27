// Stand-in for the host's EntityModelSet: written from luna_npc's calls, not the real class.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;

/** Bakes model layers. The stand-in has no layer definitions: each bake gives a fresh, empty root. */
public class EntityModelSet {
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        return new ModelPart(List.of(), Map.of());
    }
}
