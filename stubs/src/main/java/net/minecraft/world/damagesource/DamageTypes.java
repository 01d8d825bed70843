/*
 * Stand-in for Minecraft's damage-type keys (net.minecraft.world.damagesource.DamageTypes), reduced to what the mod calls.
 */
package net.minecraft.world.damagesource;

public final class DamageTypes {
}
