/*
 * Stand-in for Minecraft's registry access (net.minecraft.core.RegistryAccess): the one set of
 * registries the host fills, each made on first use.
 */
package net.minecraft.core;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;

public final class RegistryAccess {

    /** The registries of the running game; the stand-in has one game per process. */
    public static final RegistryAccess GAME = new RegistryAccess();

    private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        return (Registry<T>) registries.computeIfAbsent(key, k -> new Registry<>((ResourceKey<Registry<T>>) k));
    }

    public Collection<Registry<?>> registries() {
        return registries.values();
    }
}
