/*
 * Stand-in for Minecraft's item-like contract (net.minecraft.world.level.ItemLike), reduced to what the mod calls.
 */
package net.minecraft.world.level;

public interface ItemLike {
}
