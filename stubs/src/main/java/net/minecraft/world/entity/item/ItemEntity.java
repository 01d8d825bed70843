/*
 * Stand-in for Minecraft's dropped item (net.minecraft.world.entity.item.ItemEntity), reduced to what the mod calls.
 */
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;

public class ItemEntity extends Entity {
}
