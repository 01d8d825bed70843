/*
 * Stand-in for Minecraft's axis-aligned box (net.minecraft.world.phys.AABB), reduced to what the mod calls.
 */
package net.minecraft.world.phys;

public class AABB {
}
