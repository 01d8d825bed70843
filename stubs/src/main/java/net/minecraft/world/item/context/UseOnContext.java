/*
 * Stand-in for Minecraft's use-on-block context (net.minecraft.world.item.context.UseOnContext), reduced to what the mod calls.
 */
package net.minecraft.world.item.context;

public class UseOnContext {
}
