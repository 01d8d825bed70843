/*
 * Stand-in for Minecraft's wander goal (net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal), reduced to what the mod calls.
 */
package net.minecraft.world.entity.ai.goal;

public class WaterAvoidingRandomStrollGoal extends Goal {
}
