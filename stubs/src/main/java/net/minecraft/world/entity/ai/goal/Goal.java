/*
 * Stand-in for Minecraft's AI goal (net.minecraft.world.entity.ai.goal.Goal), reduced to what the mod calls.
 */
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
    public enum Flag {
        MOVE, LOOK, JUMP, TARGET
    }
}
