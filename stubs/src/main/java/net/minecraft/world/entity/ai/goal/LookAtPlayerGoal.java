/*
 * Stand-in for Minecraft's look-at-player goal (net.minecraft.world.entity.ai.goal.LookAtPlayerGoal):
 * now and then (a chance of 2% a tick) a mob watches the nearest living entity of a type within a
 * distance, for two to four seconds or until it leaves that distance.
 */
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.jspecify.annotations.Nullable;

public class LookAtPlayerGoal extends Goal {

    private static final float CHANCE = 0.02F;

    private final Mob mob;
    private final Class<? extends LivingEntity> lookAtType;
    private final float lookDistance;
    private @Nullable LivingEntity lookAt;
    private int lookTime;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) {
        this.mob = mob;
        this.lookAtType = lookAtType;
        this.lookDistance = lookDistance;
        setFlags(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // The chance is fixed at 2% here, while Minecraft's goal also has a constructor that takes
        // it as an argument.
        if (mob.getRandom().nextFloat() >= CHANCE) {
            return false;
        }
        LivingEntity nearest = null;
        double best = lookDistance * lookDistance;
        for (LivingEntity e : mob.level().getEntitiesOfClass(lookAtType, mob.getBoundingBox().inflate(lookDistance, 3.0, lookDistance))) {
            double d = e.distanceToSqr(mob);
            if (e != mob && e.isAlive() && !e.isSpectator() && d <= best) {
                best = d;
                nearest = e;
            }
        }
        this.lookAt = nearest;
        return nearest != null;
    }

    @Override
    public boolean canContinueToUse() {
        return lookAt != null && lookAt.isAlive() && lookTime > 0
                && mob.distanceToSqr(lookAt) <= lookDistance * lookDistance;
    }

    @Override
    public void start() {
        this.lookTime = 40 + mob.getRandom().nextInt(40);
    }

    @Override
    public void stop() {
        this.lookAt = null;
    }

    @Override
    public void tick() {
        if (lookAt != null) {
            mob.getLookControl().setLookAt(lookAt.getX(), lookAt.getEyeY(), lookAt.getZ());
        }
        lookTime--;
    }
}
