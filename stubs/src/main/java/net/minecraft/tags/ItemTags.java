/*
 * Stand-in for Minecraft's item tags (net.minecraft.tags.ItemTags), reduced to what the mod calls.
 */
package net.minecraft.tags;

public final class ItemTags {
}
