/*
 * Stand-in for Minecraft's creeper (net.minecraft.world.entity.monster.Creeper), reduced to what the mod calls.
 */
package net.minecraft.world.entity.monster;

public class Creeper extends Monster {
}
