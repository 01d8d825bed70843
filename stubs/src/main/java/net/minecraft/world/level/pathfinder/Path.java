/*
 * Stand-in for Minecraft's navigation path (net.minecraft.world.level.pathfinder.Path), reduced to what the mod calls.
 */
package net.minecraft.world.level.pathfinder;

public class Path {
}
