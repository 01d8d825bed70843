/*
 * Stand-in for Minecraft's biome (net.minecraft.world.level.biome.Biome), reduced to what the mod calls.
 */
package net.minecraft.world.level.biome;

public class Biome {
}
