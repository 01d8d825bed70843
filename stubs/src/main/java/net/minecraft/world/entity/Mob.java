/*
 * Stand-in for Minecraft's AI-driven mob (net.minecraft.world.entity.Mob), reduced to what the mod calls.
 */
package net.minecraft.world.entity;

public abstract class Mob extends LivingEntity {
}
