/*
 * Stand-in for Minecraft's particle type (net.minecraft.core.particles.ParticleType): the kind of
 * a particle; its id is the one it is registered under.
 */
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {

    /**
     * overrideLimiter: the particle is shown even where the client would thin particles out; the
     * stand-in's client thins none out, so it is not kept.
     */
    protected ParticleType(boolean overrideLimiter) {
    }
}
