/*
 * Stand-in for Minecraft's block position (net.minecraft.core.BlockPos), reduced to what the mod calls.
 */
package net.minecraft.core;

public class BlockPos {
    public static class MutableBlockPos extends BlockPos {
    }
}
