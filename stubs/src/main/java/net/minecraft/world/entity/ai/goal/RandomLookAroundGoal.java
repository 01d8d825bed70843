/*
 * Stand-in for Minecraft's idle look goal (net.minecraft.world.entity.ai.goal.RandomLookAroundGoal), reduced to what the mod calls.
 */
package net.minecraft.world.entity.ai.goal;

public class RandomLookAroundGoal extends Goal {
}
