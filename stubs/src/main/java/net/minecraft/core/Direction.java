/*
 * Stand-in for Minecraft's block faces (net.minecraft.core.Direction), reduced to what the mod calls.
 */
package net.minecraft.core;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST
}
