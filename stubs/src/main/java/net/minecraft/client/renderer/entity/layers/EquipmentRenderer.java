// Stand-in for the host's EquipmentRenderer: written from luna_npc's calls, not the real class.
package net.minecraft.client.renderer.entity.layers;

/** Handed from the renderer context to the armor layer; draws nothing in the stand-in. */
public class EquipmentRenderer {
}
