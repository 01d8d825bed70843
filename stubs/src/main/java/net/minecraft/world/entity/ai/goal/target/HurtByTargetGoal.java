/*
 * Stand-in for Minecraft's retaliate goal (net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal):
 * when the mob is hurt anew by a living attacker (other than one of the ignored classes) it can
 * go after, that attacker becomes its target.
 */
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class HurtByTargetGoal extends TargetGoal {

    private final Class<?>[] toIgnoreDamage;
    /** The time of the hit last answered, so each hit is answered once. */
    private int answeredHurtTime = -1;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob, true);
        this.toIgnoreDamage = toIgnoreDamage;
    }

    @Override
    public boolean canUse() {
        LivingEntity attacker = mob.getLastHurtByMob();
        if (attacker == null || mob.getLastHurtByMobTimestamp() == answeredHurtTime) {
            return false;
        }
        for (Class<?> ignored : toIgnoreDamage) {
            if (ignored.isInstance(attacker)) {
                return false;
            }
        }
        this.targetMob = attacker;
        return canAttack(attacker);
    }

    @Override
    public void start() {
        this.answeredHurtTime = mob.getLastHurtByMobTimestamp();
        super.start();
    }
}
