/*
 * Stand-in for Minecraft's blocks (net.minecraft.world.level.block.Blocks), reduced to what the mod calls.
 */
package net.minecraft.world.level.block;

public final class Blocks {
}
