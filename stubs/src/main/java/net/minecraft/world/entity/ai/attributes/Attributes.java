/*
 * Stand-in for Minecraft's attributes (net.minecraft.world.entity.ai.attributes.Attributes), reduced to what the mod calls.
 */
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
}
