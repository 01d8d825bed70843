/*
 * Gives a pathfinding mob a retaliation goal that keeps tracking its attacker out to 128 blocks by
 * overriding the follow distance. It also offers a static helper for chasing a target: it first
 * asks navigation for a full path, and when none is found it walks part of the way in the target's
 * horizontal direction instead. Ground height is used there unless it is too far from the mob's
 * own height.
 */
package dev.talvilor;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * A hurt-by-target retaliation goal that keeps following its attacker out to
 * {@link #RANGE} blocks.
 */
public class LongRangeHurtByTargetGoal extends HurtByTargetGoal {
    /** Retaliation and chase radius in blocks (about eight chunks). */
    public static final double RANGE = 128.0;

    public LongRangeHurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob, toIgnoreDamage);
    }

    @Override
    protected double getFollowDistance() {
        // Replaces the mob's follow-range attribute for this goal, so both targeting and keeping
        // the target use 128 blocks.
        return RANGE;
    }

    /**
     * Walks toward {@code target} at {@code speed}. When no path to the target
     * is found, walks instead to a point up to 24 blocks along the horizontal
     * direction to it, at the ground height there unless that is 12 or more
     * blocks off the mob's own height.
     */
    public static void approach(PathfinderMob mob, LivingEntity target, double speed) {
        // moveTo returns false when no path is found. Only then is the fallback below used.
        if (mob.getNavigation().moveTo(target, speed)) {
            return;
        }
        // The vertical part is zeroed, so the step is horizontal only.
        Vec3 dir = target.position().subtract(mob.position()).multiply(1, 0, 1);
        // Stops when the target is almost directly above or below, where normalize has no usable
        // direction.
        if (dir.lengthSqr() < 1.0E-4) {
            return;
        }
        // Caps the step at 24 blocks: a target 40 blocks away gives a point 24 blocks out, one 10
        // blocks away gives a point 10 blocks out.
        Vec3 p = mob.position().add(dir.normalize().scale(Math.min(24, dir.length())));
        int y = mob.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(p.x), Mth.floor(p.z));
        // With the mob at y 65, ground at 70 is used, but ground at 90 (25 off) falls back to y
        // 65.
        mob.getNavigation().moveTo(p.x, Math.abs(y - mob.getY()) < 12 ? y : mob.getY(), p.z, speed);
    }
}
