/*
 * Stand-in for NeoForge's deferred holder (net.neoforged.neoforge.registries.DeferredHolder): a
 * handle on a registry entry known by its key before the entry exists. Its DeferredRegister binds
 * it when the registry fills; reading it before that throws.
 */
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {

    private final ResourceKey<R> key;
    private Holder.Reference<R> bound;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    /** Called by the register once the entry is in its registry. */
    void bind(Holder.Reference<R> reference) {
        this.bound = reference;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        return (T) value();
    }

    @Override
    public R value() {
        if (bound == null) throw new IllegalStateException("Registry entry not present yet: " + key.identifier());
        return bound.value();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    public Identifier getId() {
        return key.identifier();
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public String toString() {
        return "DeferredHolder[" + key.identifier() + "]";
    }
}
