/*
 * Stand-in for Minecraft's spawn egg (net.minecraft.world.item.SpawnEggItem), reduced to what the mod calls.
 */
package net.minecraft.world.item;

public class SpawnEggItem extends Item {
}
