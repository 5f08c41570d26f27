// Stand-in for the host's EquipmentSlot: written from luna_npc's calls, not the real class.
package net.minecraft.world.entity;

/**
 * Lacks the body and saddle slots and the per-slot indices of Minecraft's enum.
 */
public enum EquipmentSlot {
    MAINHAND(Type.HAND, "mainhand"),
    OFFHAND(Type.HAND, "offhand"),
    FEET(Type.HUMANOID_ARMOR, "feet"),
    LEGS(Type.HUMANOID_ARMOR, "legs"),
    CHEST(Type.HUMANOID_ARMOR, "chest"),
    HEAD(Type.HUMANOID_ARMOR, "head");

    private final Type type;
    private final String name;

    EquipmentSlot(Type type, String name) {
        this.type = type;
        this.name = name;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public enum Type {
        HAND,
        HUMANOID_ARMOR
    }
}
