/*
 * Stand-in for Minecraft's damage type (net.minecraft.world.damagesource.DamageType), reduced to what the mod calls.
 */
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {
}
