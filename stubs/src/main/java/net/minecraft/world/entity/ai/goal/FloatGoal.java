/*
 * Stand-in for Minecraft's swim-up goal (net.minecraft.world.entity.ai.goal.FloatGoal), reduced to what the mod calls.
 */
package net.minecraft.world.entity.ai.goal;

public class FloatGoal extends Goal {
}
