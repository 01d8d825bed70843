/*
 * Stand-in for Minecraft's targeting goal base (net.minecraft.world.entity.ai.goal.target.TargetGoal):
 * a goal that picks the mob's target, within the mob's follow range and, when mustSee, only in
 * sight. It keeps the target while the target stays a fair one (alive, not a creative or
 * spectating player) within range, and (when mustSee) while it has not been out of sight for
 * three seconds; it then lets the target go.
 */
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

public abstract class TargetGoal extends Goal {

    /** How long a kept target may stay out of sight, in ticks. */
    private static final int UNSEEN_MEMORY = 60;

    protected final Mob mob;
    protected final boolean mustSee;
    protected @Nullable LivingEntity targetMob;
    /** How long the kept target has been out of sight. */
    private int unseenTicks;

    public TargetGoal(Mob mob, boolean mustSee) {
        this.mob = mob;
        this.mustSee = mustSee;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    /** How far a target may be: the mob's follow range. */
    protected double getFollowDistance() {
        return mob.getAttributeValue(Attributes.FOLLOW_RANGE);
    }

    /** A target the mob may take: one it may keep, and (when mustSee) in sight. */
    protected boolean canAttack(@Nullable LivingEntity target) {
        return target != null && canKeep(target) && (!mustSee || mob.getSensing().hasLineOfSight(target));
    }

    /** A target the mob may go after: alive, not itself, no creative or spectating player, in range. */
    private boolean canKeep(LivingEntity target) {
        return target != mob && target.isAlive()
                && !(target instanceof Player player && (player.isCreative() || player.isSpectator()))
                && mob.distanceToSqr(target) <= getFollowDistance() * getFollowDistance();
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget();
        if (target == null || !canKeep(target)) {
            return false;
        }
        if (mustSee && !mob.getSensing().hasLineOfSight(target)) {
            return ++unseenTicks <= UNSEEN_MEMORY;
        }
        unseenTicks = 0;
        return true;
    }

    @Override
    public void start() {
        this.unseenTicks = 0;
        mob.setTarget(targetMob);
    }

    @Override
    public void stop() {
        mob.setTarget(null);
        this.targetMob = null;
    }
}
