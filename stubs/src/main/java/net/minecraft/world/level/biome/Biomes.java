/*
 * Stand-in for Minecraft's biome keys (net.minecraft.world.level.biome.Biomes), reduced to what the mod calls.
 */
package net.minecraft.world.level.biome;

public final class Biomes {
}
