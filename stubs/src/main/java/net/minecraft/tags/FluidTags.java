/*
 * Stand-in for Minecraft's fluid tags (net.minecraft.tags.FluidTags), reduced to what the mod calls.
 */
package net.minecraft.tags;

public final class FluidTags {
}
