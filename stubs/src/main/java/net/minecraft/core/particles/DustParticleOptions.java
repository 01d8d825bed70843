/*
 * Stand-in for Minecraft's dust particle options (net.minecraft.core.particles.DustParticleOptions), reduced to what the mod calls.
 */
package net.minecraft.core.particles;

public class DustParticleOptions implements ParticleOptions {
}
