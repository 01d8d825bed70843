/*
 * Stand-in for Minecraft's swim-up goal (net.minecraft.world.entity.ai.goal.FloatGoal): keeps a mob
 * afloat in water. Its behaviour comes with the world's AI rules; until then it never runs.
 */
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {

    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
    }

    @Override
    public boolean canUse() {
        return false;
    }
}
