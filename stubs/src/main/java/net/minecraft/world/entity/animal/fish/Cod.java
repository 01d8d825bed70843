/*
 * Stand-in for Minecraft's cod (net.minecraft.world.entity.animal.fish.Cod), reduced to what the mod calls.
 */
package net.minecraft.world.entity.animal.fish;

import net.minecraft.world.entity.PathfinderMob;

public class Cod extends PathfinderMob {
}
