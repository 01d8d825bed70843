/*
 * Stand-in for Minecraft's husk (net.minecraft.world.entity.monster.zombie.Husk), reduced to what the mod calls.
 */
package net.minecraft.world.entity.monster.zombie;

public class Husk extends Zombie {
}
