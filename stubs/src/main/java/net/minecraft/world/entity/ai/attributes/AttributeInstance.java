// Stand-in for the host's AttributeInstance: written from luna_npc's calls, not the real class.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

/** One attribute of one entity: its base value, kept within the attribute's range. */
public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public Holder<Attribute> getAttribute() {
        return attribute;
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double value) {
        this.baseValue = value;
    }

    public double getValue() {
        return attribute.value().sanitizeValue(baseValue);
    }
}
