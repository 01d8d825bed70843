/*
 * Stand-in for Minecraft's biome tags (net.minecraft.tags.BiomeTags), reduced to what the mod calls.
 */
package net.minecraft.tags;

public final class BiomeTags {
}
