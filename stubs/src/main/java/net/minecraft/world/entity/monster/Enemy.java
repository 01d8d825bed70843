/*
 * Stand-in for Minecraft's hostile marker (net.minecraft.world.entity.monster.Enemy), reduced to what the mod calls.
 */
package net.minecraft.world.entity.monster;

public interface Enemy {
}
