/*
 * Stand-in for Minecraft's enchantment keys (net.minecraft.world.item.enchantment.Enchantments), reduced to what the mod calls.
 */
package net.minecraft.world.item.enchantment;

public final class Enchantments {
}
