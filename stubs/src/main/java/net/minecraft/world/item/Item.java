/*
 * Stand-in for Minecraft's item (net.minecraft.world.item.Item), reduced to what the mod calls.
 */
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    public static class Properties {
    }
}
