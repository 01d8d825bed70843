/*
 * Stand-in for Minecraft's registry (net.minecraft.core.Registry): values kept in registration
 * order under their ids.
 */
package net.minecraft.core;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * This is a plain class, while Minecraft's Registry is an interface implemented by MappedRegistry.
 * register works at any time, with none of Minecraft's freezing after startup.
 */
public class Registry<T> {

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> entries = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** Adds a value under its id; an id may be taken once. */
    public Holder.Reference<T> register(Identifier id, T value) {
        if (entries.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + key.identifier());
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(key, id), value);
        entries.put(id, holder);
        return holder;
    }

    public Optional<Holder.Reference<T>> get(ResourceKey<T> entry) {
        return Optional.ofNullable(entries.get(entry.identifier()));
    }

    public Holder.Reference<T> getOrThrow(ResourceKey<T> entry) {
        return get(entry).orElseThrow(() -> new IllegalStateException("Missing " + entry.identifier() + " in " + key.identifier()));
    }

    public T getValue(Identifier id) {
        Holder.Reference<T> holder = entries.get(id);
        return holder == null ? null : holder.value();
    }

    public Identifier getKey(T value) {
        for (Holder.Reference<T> holder : entries.values()) {
            if (holder.value() == value) return holder.key().identifier();
        }
        return null;
    }

    public Collection<Holder.Reference<T>> entries() {
        return entries.values();
    }

    public int size() {
        return entries.size();
    }
}
