/*
 * Stand-in for Minecraft's owned-entity contract (net.minecraft.world.entity.OwnableEntity), reduced to what the mod calls.
 */
package net.minecraft.world.entity;

public interface OwnableEntity {
}
