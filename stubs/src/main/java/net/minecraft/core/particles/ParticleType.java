/*
 * Stand-in for Minecraft's particle type (net.minecraft.core.particles.ParticleType), reduced to what the mod calls.
 */
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
}
