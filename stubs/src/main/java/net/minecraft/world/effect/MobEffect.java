// Stand-in for the host's MobEffect: written from luna_npc's calls, not the real class.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    /**
     * Stays effect.unknown unless named, while Minecraft derives it from the effect's registry id.
     */
    private String descriptionId = "effect.unknown";

    public MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    MobEffect named(String descriptionId) {
        this.descriptionId = descriptionId;
        return this;
    }

    public MobEffectCategory getCategory() {
        return category;
    }

    public int getColor() {
        return color;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public Component getDisplayName() {
        return Component.translatable(descriptionId);
    }
}
