/*
 * Stand-in for Minecraft's damage-source factory (net.minecraft.world.damagesource.DamageSources), reduced to what the mod calls.
 */
package net.minecraft.world.damagesource;

public class DamageSources {
}
