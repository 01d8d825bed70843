/*
 * Stand-in for Minecraft's block item (net.minecraft.world.item.BlockItem), reduced to what the mod calls.
 */
package net.minecraft.world.item;

public class BlockItem extends Item {
}
