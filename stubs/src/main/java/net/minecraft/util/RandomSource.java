/*
 * Stand-in for Minecraft's random source (net.minecraft.util.RandomSource), reduced to what the mod calls.
 */
package net.minecraft.util;

public interface RandomSource {
}
