/*
 * Stand-in for Minecraft's interaction outcome (net.minecraft.world.InteractionResult), reduced to what the mod calls.
 */
package net.minecraft.world;

public interface InteractionResult {
}
