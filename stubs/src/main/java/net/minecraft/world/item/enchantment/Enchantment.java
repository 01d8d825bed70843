/*
 * Stand-in for Minecraft's enchantment (net.minecraft.world.item.enchantment.Enchantment), reduced to what the mod calls.
 */
package net.minecraft.world.item.enchantment;

public record Enchantment(String name) {
}
