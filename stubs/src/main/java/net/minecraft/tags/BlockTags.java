/*
 * Stand-in for Minecraft's block tags (net.minecraft.tags.BlockTags), reduced to what the mod calls.
 */
package net.minecraft.tags;

public final class BlockTags {
}
