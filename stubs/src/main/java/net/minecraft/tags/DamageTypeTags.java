/*
 * Stand-in for Minecraft's damage-type tags (net.minecraft.tags.DamageTypeTags), reduced to what the mod calls.
 */
package net.minecraft.tags;

public final class DamageTypeTags {
}
