/*
 * Stand-in for Minecraft's wander goal (net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal):
 * a mob wandering on land at a speed. Its behaviour comes with the world's AI rules; until then it
 * never runs.
 */
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

public class WaterAvoidingRandomStrollGoal extends Goal {

    private final PathfinderMob mob;
    private final double speedModifier;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
    }

    @Override
    public boolean canUse() {
        return false;
    }
}
