// Stand-in for the host's SynchedEntityData: written from luna_npc's calls, not the real class.
package net.minecraft.network.syncher;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.entity.Entity;

/** Keeps an entity's synched values by accessor id; a changed value notifies the entity. */
public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final Entity owner;
    private final Map<Integer, Object> values;

    private SynchedEntityData(Entity owner, Map<Integer, Object> values) {
        this.owner = owner;
        this.values = values;
    }

    /**
     * Ignores the owner class and takes each id from one counter shared by all classes, unlike
     * Minecraft, which numbers synched ids separately down each entity class hierarchy.
     */
    public static <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor.id())) {
            throw new IllegalArgumentException("Undefined synched data id " + accessor.id());
        }
        return (T) values.get(accessor.id());
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        if (!values.containsKey(accessor.id())) {
            throw new IllegalArgumentException("Undefined synched data id " + accessor.id());
        }
        Object old = values.put(accessor.id(), value);
        if (!Objects.equals(old, value)) {
            owner.onSyncedDataUpdated(accessor);
        }
    }

    public static class Builder {
        private final Entity owner;
        private final Map<Integer, Object> values = new LinkedHashMap<>();

        public Builder(Entity owner) {
            this.owner = owner;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.containsKey(accessor.id())) {
                throw new IllegalArgumentException("Duplicate synched data id " + accessor.id());
            }
            values.put(accessor.id(), value);
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(owner, values);
        }
    }
}
