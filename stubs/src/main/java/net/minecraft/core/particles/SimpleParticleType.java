/*
 * Stand-in for Minecraft's option-less particle type (net.minecraft.core.particles.SimpleParticleType), reduced to what the mod calls.
 */
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
}
