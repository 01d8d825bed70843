/*
 * Defines the three condor particle kinds, each a single textured quad with its own motion and
 * fade, and each with a provider factory that client registration binds to a sprite set. Feather
 * uses the spawn velocity, drifts with a circular sway and fades over its last 20 ticks. Daze
 * grows and shrinks in place at full block light. Shadow lies flat as two opposed quads and fades
 * over six ticks. Daze and Shadow ignore the velocity passed to their providers.
 */
package dev.talvilor.condor.client;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.joml.Quaternionf;

/**
 * The Carrion Condor's particles.
 */
final class CondorParticles {
    private CondorParticles() {
    }

    /**
     * A feather that drifts down, swaying and turning as it falls, and fades out at the end of
     * its life.
     */
    static final class Feather extends SingleQuadParticle {
        private final float swayPhase;
        private final float spin;

        Feather(ClientLevel level, double x, double y, double z, double xa, double ya, double za,
                SpriteSet sprites, RandomSource random) {
            super(level, x, y, z, sprites.get(random));
            this.xd = xa;
            // The extra 0.05 gives a small upward pop before gravity takes over.
            this.yd = ya + 0.05;
            this.zd = za;
            // Light gravity, so it floats down slowly.
            this.gravity = 0.05F;
            this.friction = 0.9F;
            // Lifetime is 60 to 119 ticks, size 0.12 to just under 0.22 and spin within ±0.05 per
            // tick, so the feathers of one burst differ.
            this.lifetime = 60 + random.nextInt(60);
            this.quadSize = 0.12F + random.nextFloat() * 0.1F;
            this.swayPhase = random.nextFloat() * Mth.TWO_PI;
            this.spin = (random.nextFloat() - 0.5F) * 0.1F;
            this.roll = random.nextFloat() * Mth.TWO_PI;
            this.oRoll = this.roll;
        }

        @Override
        public void tick() {
            super.tick();
            // Saving the previous roll before changing it lets rendering interpolate the turn
            // between ticks.
            this.oRoll = this.roll;
            if (!this.onGround) {
                // Sweep side to side on its own flutter, and turn with it.
                float s = Mth.sin(this.age * 0.18F + this.swayPhase);
                this.xd += s * 0.004;
                this.zd += Mth.cos(this.age * 0.18F + this.swayPhase) * 0.004;
                this.roll = s * 0.6F + this.spin * this.age;
            }
            // Fully opaque until the last 20 ticks, then fading linearly: with lifetime 80, age 70
            // gives 10 / 20 = 0.5.
            this.alpha = Mth.clamp((this.lifetime - this.age) / 20.0F, 0.0F, 1.0F);
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }

        static ParticleProvider<SimpleParticleType> provider(SpriteSet sprites) {
            return (options, level, x, y, z, xa, ya, za, random) ->
                    new Feather(level, x, y, z, xa, ya, za, sprites, random);
        }
    }

    /**
     * A short-lived star over a stunned condor that grows and shrinks again over its life.
     */
    static final class Daze extends SingleQuadParticle {
        Daze(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
            super(level, x, y, z, sprites.first());
            this.yd = 0.01;
            this.gravity = 0.0F;
            this.hasPhysics = false;
            this.lifetime = 14;
            this.quadSize = 0.18F;
        }

        @Override
        public float getQuadSize(float partialTicks) {
            // Size follows half a sine wave over the life: zero at birth, the full 0.18 at age 7
            // of 14, and zero again at the end.
            float t = (this.age + partialTicks) / this.lifetime;
            return this.quadSize * Mth.sin(t * Mth.PI);
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }

        // Full block light, so it glows.
        @Override
        protected int getLightCoords(float partialTicks) {
            // Block light is forced to its maximum of 15, so the star stays bright in the dark.
            return LightCoordsUtil.withBlock(super.getLightCoords(partialTicks), 0xF);
        }

        static ParticleProvider<SimpleParticleType> provider(SpriteSet sprites) {
            return (options, level, x, y, z, xa, ya, za, random) ->
                    new Daze(level, x, y, z, sprites);
        }
    }

    /** A flat, fading shadow quad lying level, drawn facing both up and down. */
    static final class Shadow extends SingleQuadParticle {
        Shadow(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
            super(level, x, y, z, sprites.first());
            this.gravity = 0.0F;
            this.hasPhysics = false;
            this.lifetime = 6;
            this.quadSize = 0.35F;
            this.alpha = 0.55F;
        }

        @Override
        public void tick() {
            super.tick();
            // Falls linearly from 0.55, so at age 3 of 6 the alpha is 0.275.
            this.alpha = 0.55F * (1.0F - (float) this.age / this.lifetime);
        }

        @Override
        public void extract(QuadParticleRenderState state, Camera camera, float partialTicks) {
            // One quad is turned to face up and one to face down, so the level shadow shows from
            // above and from below.
            extractRotatedQuad(state, camera, new Quaternionf().rotateX(-Mth.HALF_PI), partialTicks);
            extractRotatedQuad(state, camera, new Quaternionf().rotateX(Mth.HALF_PI), partialTicks);
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }

        static ParticleProvider<SimpleParticleType> provider(SpriteSet sprites) {
            return (options, level, x, y, z, xa, ya, za, random) ->
                    new Shadow(level, x, y, z, sprites);
        }
    }
}
