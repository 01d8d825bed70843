/*
 * Stand-in for Minecraft's item stack (net.minecraft.world.item.ItemStack), reduced to what the mod calls.
 */
package net.minecraft.world.item;

public final class ItemStack {
}
