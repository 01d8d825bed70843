/*
 * Stand-in for Minecraft's particle engine (net.minecraft.client.particle.ParticleEngine): the
 * client's live particles. A particle is made through the provider registered for its type; a
 * vanilla type, which has no registered provider in the stand-in, gets a PlainParticle. Each
 * client tick every particle ticks and the dead ones go; each frame the quads are extracted.
 */
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new LinkedHashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private final RandomSource random = RandomSource.create();
    private @Nullable ClientLevel level;

    public void register(ParticleType<?> type, ParticleProvider<?> provider) {
        providers.put(type, provider);
    }

    public Map<ParticleType<?>, ParticleProvider<?>> providers() {
        return Collections.unmodifiableMap(providers);
    }

    /** The level particles are made in; a new level starts with none. */
    public void setLevel(@Nullable ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    /** Makes and keeps one particle at (x, y, z) with the speed arguments; null without a level. */
    @SuppressWarnings("unchecked")
    public @Nullable Particle createParticle(ParticleOptions options, double x, double y, double z,
            double xd, double yd, double zd) {
        if (level == null) return null;
        ParticleProvider<ParticleOptions> provider = (ParticleProvider<ParticleOptions>) providers.get(options.getType());
        Particle particle = provider != null
                ? provider.createParticle(options, level, x, y, z, xd, yd, zd, random)
                : new PlainParticle(level, x, y, z, xd, yd, zd, options);
        if (particle != null) particles.add(particle);
        return particle;
    }

    public void tick() {
        for (Particle particle : List.copyOf(particles)) {
            particle.tick();
        }
        particles.removeIf(p -> !p.isAlive());
    }

    /** The live particles' quads for the frame. */
    public QuadParticleRenderState extract(Camera camera, float partialTick) {
        QuadParticleRenderState state = new QuadParticleRenderState();
        for (Particle particle : particles) {
            if (particle instanceof SingleQuadParticle quad) quad.extract(state, camera, partialTick);
        }
        return state;
    }

    /** The live particles, oldest first. */
    public List<Particle> particles() {
        return Collections.unmodifiableList(particles);
    }
}
