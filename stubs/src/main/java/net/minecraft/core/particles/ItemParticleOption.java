/*
 * Stand-in for Minecraft's item particle options (net.minecraft.core.particles.ItemParticleOption), reduced to what the mod calls.
 */
package net.minecraft.core.particles;

public class ItemParticleOption implements ParticleOptions {
}
