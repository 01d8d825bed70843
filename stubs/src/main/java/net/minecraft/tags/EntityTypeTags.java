/*
 * Stand-in for Minecraft's entity-type tags (net.minecraft.tags.EntityTypeTags), reduced to what the mod calls.
 */
package net.minecraft.tags;

public final class EntityTypeTags {
}
