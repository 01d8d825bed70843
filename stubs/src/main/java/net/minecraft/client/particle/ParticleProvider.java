/*
 * Stand-in for Minecraft's particle factory (net.minecraft.client.particle.ParticleProvider), reduced to what the mod calls.
 */
package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleOptions;

@FunctionalInterface
public interface ParticleProvider<T extends ParticleOptions> {
}
