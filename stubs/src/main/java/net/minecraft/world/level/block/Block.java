/*
 * Stand-in for Minecraft's block (net.minecraft.world.level.block.Block), reduced to what the mod calls.
 */
package net.minecraft.world.level.block;

import net.minecraft.world.level.ItemLike;

public class Block implements ItemLike {
}
