/*
 * Stand-in for Minecraft's owned-entity contract (net.minecraft.world.entity.OwnableEntity), reduced to what the mod calls.
 */
package net.minecraft.world.entity;

import org.jspecify.annotations.Nullable;

public interface OwnableEntity {
    @Nullable LivingEntity getOwner();
}
