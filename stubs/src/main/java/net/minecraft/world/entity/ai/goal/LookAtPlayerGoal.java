/*
 * Stand-in for Minecraft's look-at-player goal (net.minecraft.world.entity.ai.goal.LookAtPlayerGoal):
 * a mob watching the nearest entity of a type within a distance. Its behaviour comes with the
 * world's AI rules; until then it never runs.
 */
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {

    private final Mob mob;
    private final Class<? extends LivingEntity> lookAtType;
    private final float lookDistance;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) {
        this.mob = mob;
        this.lookAtType = lookAtType;
        this.lookDistance = lookDistance;
    }

    @Override
    public boolean canUse() {
        return false;
    }
}
