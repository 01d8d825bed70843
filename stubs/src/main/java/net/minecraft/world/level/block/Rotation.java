/*
 * Stand-in for Minecraft's structure rotations (net.minecraft.world.level.block.Rotation), reduced to what the mod calls.
 */
package net.minecraft.world.level.block;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90
}
