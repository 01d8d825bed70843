/*
 * Stand-in for Minecraft's living entity (net.minecraft.world.entity.LivingEntity), reduced to what the mod calls.
 */
package net.minecraft.world.entity;

public abstract class LivingEntity extends Entity {
}
