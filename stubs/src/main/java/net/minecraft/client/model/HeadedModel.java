// Stand-in for the host's HeadedModel: written from luna_npc's calls, not the real class.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

/** A model with a head that head gear is worn on. */
public interface HeadedModel {
    ModelPart getHead();
}
