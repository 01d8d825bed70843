/*
 * Stand-in for Minecraft's particle options (net.minecraft.core.particles.ParticleOptions): a
 * particle to show, its type plus whatever that type needs.
 */
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
