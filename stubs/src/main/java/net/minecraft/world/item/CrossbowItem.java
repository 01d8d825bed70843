/*
 * Stand-in for Minecraft's crossbow (net.minecraft.world.item.CrossbowItem), reduced to what the mod calls.
 */
package net.minecraft.world.item;

public class CrossbowItem extends Item {
}
