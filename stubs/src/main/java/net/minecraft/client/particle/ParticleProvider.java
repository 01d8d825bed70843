/*
 * Stand-in for Minecraft's particle factory (net.minecraft.client.particle.ParticleProvider): builds
 * one particle for a spawn request at (x, y, z) with speed arguments (xd, yd, zd), or none.
 */
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

@FunctionalInterface
public interface ParticleProvider<T extends ParticleOptions> {
    @Nullable Particle createParticle(T options, ClientLevel level, double x, double y, double z,
            double xd, double yd, double zd, RandomSource random);
}
