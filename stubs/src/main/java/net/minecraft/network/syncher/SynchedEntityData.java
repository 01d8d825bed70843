/*
 * Stand-in for Minecraft's synced entity data (net.minecraft.network.syncher.SynchedEntityData): an
 * entity's values that its client copies also hold. Keys come from defineId, the entity defines
 * its starting values through a Builder, and set tells the entity (onSyncedDataUpdated) when a
 * value changes and keeps it to send. The server sends a new copy every value that differs from
 * its start, then each tick the values changed since; the copy takes them with assignValues,
 * which tells it of each.
 */
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {

    private static int nextId;

    private final Entity owner;
    private final Map<EntityDataAccessor<?>, Object> values;
    private final Map<EntityDataAccessor<?>, Object> defaults;
    private final Set<EntityDataAccessor<?>> dirty = new LinkedHashSet<>();

    private SynchedEntityData(Entity owner, Map<EntityDataAccessor<?>, Object> values) {
        this.owner = owner;
        this.values = values;
        this.defaults = new LinkedHashMap<>(values);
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

    /** Stores the value; a changed value is reported to the entity and kept to send. */
    public <T> void set(EntityDataAccessor<T> key, T value) {
        if (!values.containsKey(key)) throw new IllegalArgumentException("Data " + key.id() + " is not defined for " + owner);
        if (!Objects.equals(values.get(key), value)) {
            values.put(key, value);
            dirty.add(key);
            owner.onSyncedDataUpdated(key);
        }
    }

    /** The values changed since the last call, which are then no longer kept to send. */
    public List<DataValue<?>> packDirty() {
        List<DataValue<?>> changed = new ArrayList<>();
        for (EntityDataAccessor<?> key : dirty) changed.add(new DataValue<>(key, values.get(key)));
        dirty.clear();
        return changed;
    }

    /** Every value that differs from the one it started with. */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> changed = new ArrayList<>();
        values.forEach((key, value) -> {
            if (!Objects.equals(defaults.get(key), value)) changed.add(new DataValue<>(key, value));
        });
        return changed;
    }

    /** Takes values sent by the server, telling the entity of each. */
    public void assignValues(List<DataValue<?>> sent) {
        for (DataValue<?> value : sent) {
            if (!values.containsKey(value.accessor())) {
                throw new IllegalArgumentException("Data " + value.accessor().id() + " is not defined for " + owner);
            }
            values.put(value.accessor(), value.value());
            owner.onSyncedDataUpdated(value.accessor());
        }
    }

    /** One value as sent: its key and the value. */
    public record DataValue<T>(EntityDataAccessor<T> accessor, Object value) {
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
