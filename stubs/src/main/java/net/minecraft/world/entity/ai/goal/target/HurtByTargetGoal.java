/*
 * Stand-in for Minecraft's retaliate goal (net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal):
 * targets whoever last hurt the mob, except attackers of the ignored classes. Its behaviour comes
 * with the world's AI rules; until then it never runs.
 */
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.PathfinderMob;

public class HurtByTargetGoal extends TargetGoal {

    private final Class<?>[] toIgnoreDamage;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob, true);
        this.toIgnoreDamage = toIgnoreDamage;
    }

    @Override
    public boolean canUse() {
        return false;
    }
}
