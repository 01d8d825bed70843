/*
 * Stand-in for Minecraft's targeting conditions (net.minecraft.world.entity.ai.targeting.TargetingConditions),
 * reduced to its Selector: an extra test a target must pass.
 */
package net.minecraft.world.entity.ai.targeting;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public final class TargetingConditions {

    private TargetingConditions() {
    }

    @FunctionalInterface
    public interface Selector {
        boolean test(LivingEntity target, ServerLevel level);
    }
}
