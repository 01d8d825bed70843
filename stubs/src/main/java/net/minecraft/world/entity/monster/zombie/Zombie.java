/*
 * Stand-in for Minecraft's zombie (net.minecraft.world.entity.monster.zombie.Zombie), reduced to what the mod calls.
 */
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.monster.Monster;

public class Zombie extends Monster {
}
