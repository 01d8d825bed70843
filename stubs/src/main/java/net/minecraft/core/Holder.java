/*
 * Stand-in for Minecraft's registry holder (net.minecraft.core.Holder): a handle on a registry
 * value. Reference is the holder a registry hands out for an entry it holds under a key.
 */
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {

    T value();

    /** Wraps a value that is not in any registry. */
    static <T> Holder<T> direct(T value) {
        return () -> value;
    }

    /** True when this holder is the registry entry under the given key. */
    default boolean is(ResourceKey<T> key) {
        return false;
    }

    class Reference<T> implements Holder<T> {

        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public T value() {
            return value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public boolean is(ResourceKey<T> other) {
            return key.equals(other);
        }
    }
}
