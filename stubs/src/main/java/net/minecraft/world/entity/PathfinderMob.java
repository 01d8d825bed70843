/*
 * Stand-in for Minecraft's pathfinding mob (net.minecraft.world.entity.PathfinderMob), reduced to what the mod calls.
 */
package net.minecraft.world.entity;

public abstract class PathfinderMob extends Mob {
}
