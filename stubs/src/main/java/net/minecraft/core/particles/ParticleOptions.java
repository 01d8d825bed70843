/*
 * Stand-in for Minecraft's particle options (net.minecraft.core.particles.ParticleOptions), reduced to what the mod calls.
 */
package net.minecraft.core.particles;

public interface ParticleOptions {
}
