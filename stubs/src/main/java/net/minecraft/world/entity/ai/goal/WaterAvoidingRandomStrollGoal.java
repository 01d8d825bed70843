/*
 * Stand-in for Minecraft's wander goal (net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal):
 * an idle mob now and then (one tick in 120) walks at a speed to a random dry spot up to ten
 * blocks away, and stops wandering when it gets there.
 */
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;

public class WaterAvoidingRandomStrollGoal extends Goal {

    private static final int INTERVAL = 120;
    private static final int RANGE = 10;

    private final PathfinderMob mob;
    private final double speedModifier;
    private double wantedX;
    private double wantedY;
    private double wantedZ;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        RandomSource random = mob.getRandom();
        if (mob.isPassenger() || random.nextInt(INTERVAL) != 0) {
            return false;
        }
        double x = mob.getX() + random.nextInt(2 * RANGE + 1) - RANGE;
        double z = mob.getZ() + random.nextInt(2 * RANGE + 1) - RANGE;
        if (mob.level().getFluidState(BlockPos.containing(x, mob.getY(), z)).is(FluidTags.WATER)) {
            return false;
        }
        this.wantedX = x;
        this.wantedY = mob.getY();
        this.wantedZ = z;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return !mob.getNavigation().isDone();
    }

    @Override
    public void start() {
        mob.getNavigation().moveTo(wantedX, wantedY, wantedZ, speedModifier);
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }
}
