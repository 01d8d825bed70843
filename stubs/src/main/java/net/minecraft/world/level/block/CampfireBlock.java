/*
 * Stand-in for Minecraft's campfire (net.minecraft.world.level.block.CampfireBlock), reduced to what the mod calls.
 */
package net.minecraft.world.level.block;

public class CampfireBlock extends Block {
}
