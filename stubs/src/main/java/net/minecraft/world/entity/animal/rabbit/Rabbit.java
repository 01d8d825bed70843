/*
 * Stand-in for Minecraft's rabbit (net.minecraft.world.entity.animal.rabbit.Rabbit), reduced to what the mod calls.
 */
package net.minecraft.world.entity.animal.rabbit;

import net.minecraft.world.entity.PathfinderMob;

public class Rabbit extends PathfinderMob {
}
