/*
 * Stand-in for Minecraft's bow (net.minecraft.world.item.BowItem), reduced to what the mod calls.
 */
package net.minecraft.world.item;

public class BowItem extends Item {
}
