/*
 * Stand-in for Minecraft's nearest-target goal (net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal):
 * now and then (one tick in ten) a mob without a hold on a target looks for the nearest entity of
 * a class within its follow range that it may attack and that passes the optional selector, and
 * takes it as its target.
 */
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import org.jspecify.annotations.Nullable;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {

    private static final int INTERVAL = 10;

    protected final Class<T> targetType;
    protected final TargetingConditions.@Nullable Selector selector;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, mustSee, null);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee,
                                       TargetingConditions.@Nullable Selector selector) {
        super(mob, mustSee);
        this.targetType = targetType;
        this.selector = selector;
    }

    @Override
    public boolean canUse() {
        if (mob.getRandom().nextInt(INTERVAL) != 0 || !(mob.level() instanceof ServerLevel level)) {
            return false;
        }
        double range = getFollowDistance();
        LivingEntity nearest = null;
        double best = Double.MAX_VALUE;
        for (T candidate : level.getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(range))) {
            double d = mob.distanceToSqr(candidate);
            if (d < best && canAttack(candidate) && (selector == null || selector.test(candidate, level))) {
                best = d;
                nearest = candidate;
            }
        }
        this.targetMob = nearest;
        return nearest != null;
    }
}
