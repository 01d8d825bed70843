/*
 * Stand-in for Minecraft's immutable item stack template (net.minecraft.world.item.ItemStackTemplate), reduced to what the mod calls.
 */
package net.minecraft.world.item;

public record ItemStackTemplate(Item item, int count) {
}
