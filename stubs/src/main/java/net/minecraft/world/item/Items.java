/*
 * Stand-in for Minecraft's items (net.minecraft.world.item.Items), reduced to what the mod calls.
 */
package net.minecraft.world.item;

public final class Items {
}
