/*
 * Stand-in for Minecraft's enchantment (net.minecraft.world.item.enchantment.Enchantment): an
 * entry of the enchantment registry, known by its name.
 */
package net.minecraft.world.item.enchantment;

public record Enchantment(String name) {
}
