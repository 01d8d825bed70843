/*
 * Stand-in for Minecraft's 3D vector (net.minecraft.world.phys.Vec3), reduced to what the mod calls.
 */
package net.minecraft.world.phys;

public class Vec3 {
}
