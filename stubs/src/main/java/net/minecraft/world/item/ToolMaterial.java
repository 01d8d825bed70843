/*
 * Stand-in for Minecraft's tool tiers (net.minecraft.world.item.ToolMaterial), reduced to what the mod calls.
 */
package net.minecraft.world.item;

public record ToolMaterial(int durability, float speed, float attackDamageBonus) {
}
