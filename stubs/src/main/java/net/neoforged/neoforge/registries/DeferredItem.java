/*
 * Stand-in for NeoForge's deferred item entry (net.neoforged.neoforge.registries.DeferredItem), reduced to what the mod calls.
 */
package net.neoforged.neoforge.registries;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public class DeferredItem<T extends Item> extends DeferredHolder<Item, T> implements ItemLike {
}
