// Stand-in for the host's AttributeModifier: written from luna_npc's calls, not the real class.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.Identifier;

public record AttributeModifier(Identifier id, double amount, Operation operation) {
    public enum Operation {
        ADD_VALUE
    }
}
