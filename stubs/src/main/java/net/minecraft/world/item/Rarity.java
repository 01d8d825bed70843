/*
 * Stand-in for Minecraft's item rarities (net.minecraft.world.item.Rarity), reduced to what the mod calls.
 */
package net.minecraft.world.item;

public enum Rarity {
    COMMON, UNCOMMON, RARE, EPIC
}
