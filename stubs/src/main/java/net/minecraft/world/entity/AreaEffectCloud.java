/*
 * Stand-in for Minecraft's lingering effect cloud (net.minecraft.world.entity.AreaEffectCloud), reduced to what the mod calls.
 */
package net.minecraft.world.entity;

public class AreaEffectCloud extends Entity {
}
