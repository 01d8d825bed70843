/*
 * Stand-in for Minecraft's registry holder (net.minecraft.core.Holder): a handle on a registry
 * value. Reference is the holder a registry hands out for an entry it holds under a key.
 */
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {

    T value();

    /** Wraps a value that is not in any registry. */
    static <T> Holder<T> direct(T value) {
        return () -> value;
    }

    /** True when this holder is the registry entry under the given key. */
    default boolean is(ResourceKey<T> key) {
        return unwrapKey().filter(key::equals).isPresent();
    }

    /** True when this holder is a registry entry the tag lists; a holder outside any registry is in no tag. */
    default boolean is(TagKey<T> tag) {
        return unwrapKey().filter(key -> tag.contains(key.identifier())).isPresent();
    }

    /** The entry's key, or empty for a holder outside any registry. */
    default Optional<ResourceKey<T>> unwrapKey() {
        return Optional.empty();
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
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }
    }
}
