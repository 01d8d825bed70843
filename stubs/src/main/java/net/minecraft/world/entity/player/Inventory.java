/*
 * Stand-in for Minecraft's player inventory (net.minecraft.world.entity.player.Inventory), reduced to what the mod calls.
 */
package net.minecraft.world.entity.player;

public class Inventory {
}
