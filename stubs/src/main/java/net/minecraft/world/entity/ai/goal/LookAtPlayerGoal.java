/*
 * Stand-in for Minecraft's look-at-player goal (net.minecraft.world.entity.ai.goal.LookAtPlayerGoal), reduced to what the mod calls.
 */
package net.minecraft.world.entity.ai.goal;

public class LookAtPlayerGoal extends Goal {
}
