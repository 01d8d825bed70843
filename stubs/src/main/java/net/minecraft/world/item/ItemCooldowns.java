/*
 * Stand-in for Minecraft's item cooldowns (net.minecraft.world.item.ItemCooldowns), reduced to what the mod calls.
 */
package net.minecraft.world.item;

public class ItemCooldowns {
}
