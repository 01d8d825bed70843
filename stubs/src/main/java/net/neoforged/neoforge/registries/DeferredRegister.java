/*
 * Stand-in for NeoForge's deferred register (net.neoforged.neoforge.registries.DeferredRegister):
 * collects named entry suppliers for one registry and namespace. Attached to the mod bus, it
 * answers the RegisterEvent for its registry by creating each entry in order, putting it in
 * RegistryAccess.GAME and binding its holder.
 */
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;

/**
 * Queues suppliers by name and, on this registry's RegisterEvent, runs each in queue order, writes
 * the result straight into RegistryAccess.GAME and binds its holder, whereas NeoForge registers
 * the entries through the event itself.
 */
public class DeferredRegister<T> {

    private record Entry<T>(DeferredHolder<T, ?> holder, Supplier<? extends T> supplier) {
    }

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final List<Entry<T>> entries = new ArrayList<>();
    private boolean registered;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public static Entities createEntities(String namespace) {
        return new Entities(namespace);
    }

    public static Items createItems(String namespace) {
        return new Items(namespace);
    }

    /** Queues an entry under namespace:name; the supplier runs when the registry fills. */
    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        if (registered) throw new IllegalStateException("Cannot add " + name + " after " + registryKey.identifier() + " was filled");
        ResourceKey<T> key = ResourceKey.create(registryKey, Identifier.fromNamespaceAndPath(namespace, name));
        for (Entry<T> entry : entries) {
            if (entry.holder().getKey().equals(key)) throw new IllegalArgumentException("Duplicate registration " + key.identifier());
        }
        DeferredHolder<T, I> holder = createHolder(key);
        entries.add(new Entry<>(holder, supplier));
        return holder;
    }

    protected <I extends T> DeferredHolder<T, I> createHolder(ResourceKey<T> key) {
        return new DeferredHolder<>(key);
    }

    /** Attaches this register to the mod bus. */
    public void register(IEventBus modBus) {
        // Each call here adds one more listener, unlike NeoForge, which throws when one register
        // is attached to a second bus.
        modBus.addListener(RegisterEvent.class, this::fill);
    }

    public String getNamespace() {
        return namespace;
    }

    private void fill(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        registered = true;
        Registry<T> registry = RegistryAccess.GAME.lookupOrThrow(registryKey);
        for (Entry<T> entry : entries) {
            entry.holder().bind(registry.register(entry.holder().getId(), entry.supplier().get()));
        }
    }

    public static class Entities extends DeferredRegister<EntityType<?>> {

        protected Entities(String namespace) {
            super(Registries.ENTITY_TYPE, namespace);
        }

        /** Builds the type from EntityType.Builder.of(factory, category) after applying the operator. */
        public <E extends Entity> DeferredHolder<EntityType<?>, EntityType<E>> registerEntityType(String name,
                EntityType.EntityFactory<E> factory, MobCategory category, UnaryOperator<EntityType.Builder<E>> builder) {
            ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath(getNamespace(), name));
            return register(name, () -> builder.apply(EntityType.Builder.of(factory, category)).build(key));
        }
    }

    public static class Items extends DeferredRegister<Item> {

        protected Items(String namespace) {
            super(Registries.ITEM, namespace);
        }

        @Override
        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> supplier) {
            return (DeferredItem<I>) super.<I>register(name, supplier);
        }

        @Override
        protected <I extends Item> DeferredHolder<Item, I> createHolder(ResourceKey<Item> key) {
            return new DeferredItem<>(key);
        }

        /** Makes the item from new Item.Properties() with its id set and the operator applied. */
        public <I extends Item> DeferredItem<I> registerItem(String name, Function<Item.Properties, ? extends I> factory,
                UnaryOperator<Item.Properties> properties) {
            ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath(getNamespace(), name));
            return register(name, () -> factory.apply(properties.apply(new Item.Properties().setId(key))));
        }
    }
}
