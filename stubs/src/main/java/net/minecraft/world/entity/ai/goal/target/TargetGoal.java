/*
 * Stand-in for Minecraft's targeting goal base (net.minecraft.world.entity.ai.goal.target.TargetGoal):
 * a goal that picks the mob's target, within the mob's follow range and, when mustSee, only in
 * sight.
 */
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

public abstract class TargetGoal extends Goal {

    protected final Mob mob;
    protected final boolean mustSee;

    public TargetGoal(Mob mob, boolean mustSee) {
        this.mob = mob;
        this.mustSee = mustSee;
    }

    /** How far a target may be: the mob's follow range. */
    protected double getFollowDistance() {
        return mob.getAttributeValue(Attributes.FOLLOW_RANGE);
    }
}
