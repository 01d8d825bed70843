/*
 * Stand-in for Minecraft's fluid state (net.minecraft.world.level.material.FluidState), reduced to what the mod calls.
 */
package net.minecraft.world.level.material;

public class FluidState {
}
