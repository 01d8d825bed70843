/*
 * Stand-in for Minecraft's item-like (net.minecraft.world.level.ItemLike): anything that stands
 * for an item, as items and blocks do.
 */
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {

    Item asItem();
}
