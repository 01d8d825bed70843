/*
 * Stand-in for Minecraft's idle look goal (net.minecraft.world.entity.ai.goal.RandomLookAroundGoal):
 * a mob glancing around when idle. Its behaviour comes with the world's AI rules; until then it
 * never runs.
 */
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class RandomLookAroundGoal extends Goal {

    private final Mob mob;

    public RandomLookAroundGoal(Mob mob) {
        this.mob = mob;
    }

    @Override
    public boolean canUse() {
        return false;
    }
}
