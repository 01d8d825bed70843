/*
 * Stand-in for Minecraft's block state (net.minecraft.world.level.block.state.BlockState), reduced to what the mod calls.
 */
package net.minecraft.world.level.block.state;

public class BlockState {
}
