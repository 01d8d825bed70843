/*
 * Stand-in for Minecraft's entity size (net.minecraft.world.entity.EntityDimensions), reduced to what the mod calls.
 */
package net.minecraft.world.entity;

public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
}
