/*
 * Stand-in for Minecraft's enchantment helpers (net.minecraft.world.item.enchantment.EnchantmentHelper), reduced to what the mod calls.
 */
package net.minecraft.world.item.enchantment;

public final class EnchantmentHelper {
}
