/*
 * Stand-in for Minecraft's creative tab keys (net.minecraft.world.item.CreativeModeTabs), reduced to what the mod calls.
 */
package net.minecraft.world.item;

public final class CreativeModeTabs {
}
