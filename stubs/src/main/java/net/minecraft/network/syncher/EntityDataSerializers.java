// Stand-in for the host's EntityDataSerializers: written from luna_npc's calls, not the real class.
package net.minecraft.network.syncher;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>("boolean");
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>("float");
    public static final EntityDataSerializer<String> STRING = new EntityDataSerializer<>("string");

    private EntityDataSerializers() {
    }
}
