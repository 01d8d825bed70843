/*
 * Stand-in for Minecraft's attribute value with modifiers (net.minecraft.world.entity.ai.attributes.AttributeInstance), reduced to what the mod calls.
 */
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
}
