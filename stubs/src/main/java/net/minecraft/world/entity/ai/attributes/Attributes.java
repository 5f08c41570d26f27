// Stand-in for the host's Attributes: written from luna_npc's calls, not the real class.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = of("max_health", 20.0, 1.0, 1024.0);
    /**
     * Minecraft's default is 0.7; players get 0.1 from their own attribute set.
     */
    public static final Holder<Attribute> MOVEMENT_SPEED = of("movement_speed", 0.1, 0.0, 1024.0);
    public static final Holder<Attribute> ATTACK_DAMAGE = of("attack_damage", 2.0, 0.0, 2048.0);
    public static final Holder<Attribute> SCALE = of("scale", 1.0, 0.0625, 16.0);

    private Attributes() {
    }

    private static Holder<Attribute> of(String name, double def, double min, double max) {
        return Holder.direct(new Attribute("attribute.name." + name, def, min, max));
    }
}
