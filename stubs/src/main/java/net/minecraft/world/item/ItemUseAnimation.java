/*
 * Stand-in for Minecraft's item use animations (net.minecraft.world.item.ItemUseAnimation), reduced to what the mod calls.
 */
package net.minecraft.world.item;

public enum ItemUseAnimation {
    NONE, EAT, DRINK, BLOCK, BOW, TRIDENT, CROSSBOW, SPYGLASS, TOOT_HORN, BRUSH, BUNDLE, SPEAR
}
