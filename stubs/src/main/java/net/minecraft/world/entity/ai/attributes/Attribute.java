/*
 * Stand-in for Minecraft's attribute (net.minecraft.world.entity.ai.attributes.Attribute), reduced to what the mod calls.
 */
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
}
