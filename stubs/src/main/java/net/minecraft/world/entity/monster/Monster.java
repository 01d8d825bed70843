/*
 * Stand-in for Minecraft's hostile mob (net.minecraft.world.entity.monster.Monster), reduced to what the mod calls.
 */
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.PathfinderMob;

public abstract class Monster extends PathfinderMob implements Enemy {
}
