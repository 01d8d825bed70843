/*
 * Stand-in for Minecraft's goal scheduler (net.minecraft.world.entity.ai.goal.GoalSelector), reduced to what the mod calls.
 */
package net.minecraft.world.entity.ai.goal;

public class GoalSelector {
}
