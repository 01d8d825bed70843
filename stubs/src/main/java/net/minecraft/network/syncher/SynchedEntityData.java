/*
 * Stand-in for Minecraft's synced entity data (net.minecraft.network.syncher.SynchedEntityData): an
 * entity's values that the client also sees (here the client reads the same object). Keys come
 * from defineId, the entity defines its starting values through a Builder, and set tells the
 * entity (onSyncedDataUpdated) when a value changes.
 */
package net.minecraft.network.syncher;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {

    private static int nextId;

    private final Entity owner;
    private final Map<EntityDataAccessor<?>, Object> values;

    private SynchedEntityData(Entity owner, Map<EntityDataAccessor<?>, Object> values) {
        this.owner = owner;
        this.values = values;
    }

    /** A new key; ids are unique across all entity classes. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        return new EntityDataAccessor<>(nextId++, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (!values.containsKey(key)) throw new IllegalArgumentException("Data " + key.id() + " is not defined for " + owner);
        return (T) values.get(key);
    }

    /** Stores the value; a changed value is reported to the entity. */
    public <T> void set(EntityDataAccessor<T> key, T value) {
        if (!values.containsKey(key)) throw new IllegalArgumentException("Data " + key.id() + " is not defined for " + owner);
        if (!Objects.equals(values.get(key), value)) {
            values.put(key, value);
            owner.onSyncedDataUpdated(key);
        }
    }

    public static class Builder {

        private final Entity owner;
        private final Map<EntityDataAccessor<?>, Object> values = new LinkedHashMap<>();

        public Builder(Entity owner) {
            this.owner = owner;
        }

        /** Gives a key its starting value; a key may be defined once. */
        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (values.containsKey(key)) throw new IllegalArgumentException("Data " + key.id() + " is defined twice");
            values.put(key, value);
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(owner, values);
        }
    }
}
