/*
 * Stand-in for Minecraft's damage source (net.minecraft.world.damagesource.DamageSource), reduced to what the mod calls.
 */
package net.minecraft.world.damagesource;

public class DamageSource {
}
