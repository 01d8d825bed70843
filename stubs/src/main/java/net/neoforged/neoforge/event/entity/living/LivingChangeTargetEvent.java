/*
 * Stand-in for NeoForge's target change event
 * (net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent): posted on the game bus as
 * a mob is about to take a new target; cancelling keeps the old one.
 */
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

import org.jspecify.annotations.Nullable;

public class LivingChangeTargetEvent extends LivingEvent implements ICancellableEvent {

    private final @Nullable LivingEntity newTarget;

    public LivingChangeTargetEvent(LivingEntity entity, @Nullable LivingEntity newTarget) {
        super(entity);
        this.newTarget = newTarget;
    }

    public @Nullable LivingEntity getNewAboutToBeSetTarget() {
        return newTarget;
    }
}
