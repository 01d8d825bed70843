/*
 * Stand-in for NeoForge's deferred register (net.neoforged.neoforge.registries.DeferredRegister), reduced to what the mod calls.
 */
package net.neoforged.neoforge.registries;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public class DeferredRegister<T> {
    public static class Entities extends DeferredRegister<EntityType<?>> {
    }

    public static class Items extends DeferredRegister<Item> {
    }
}
