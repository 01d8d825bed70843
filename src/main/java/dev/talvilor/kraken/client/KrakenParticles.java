/*
 * Defines the kraken's three translucent particles. Each has a static provider that KrakenClient
 * registers against a sprite set; the provider captures the set and builds one particle per spawn.
 * None of them fall or collide, since gravity is 0 and hasPhysics is false. Glimmer and Ink keep
 * the spawn velocity and slow it by friction, while AirBubble ignores it. Glimmer and Ink vary
 * their size over their life, Glimmer per frame and Ink per tick.
 */
package dev.talvilor.kraken.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * The particles used by The Fathom Kraken.
 */
final class KrakenParticles {
    private KrakenParticles() {}

    /**
     * A small bright speck that swells and shrinks over its short life.
     */
    static final class Glimmer extends SingleQuadParticle {
        /**
         * Always uses the first sprite of the set. Lifetime is 14 to 23 ticks and the peak size is
         * 0.08 to 0.14.
         */
        Glimmer(ClientLevel level, double x, double y, double z, double xa, double ya, double za,
                SpriteSet sprites, RandomSource random) {
            super(level, x, y, z, sprites.first());
            this.xd = xa;
            this.yd = ya;
            this.zd = za;
            this.gravity = 0.0f;
            this.friction = 0.90f;
            this.hasPhysics = false;
            this.lifetime = 14 + random.nextInt(10);
            this.quadSize = 0.08f + random.nextFloat() * 0.06f;
        }

        @Override
        public float getQuadSize(float partialTick) {
            // t runs from 0 to 1 over the life, and sin(t*PI) rises to 1 at mid-life and falls
            // back to 0. For example, lifetime 20 at age 10 with no partial tick gives t 0.5 and
            // full size.
            float t = (this.age + partialTick) / this.lifetime;
            return this.quadSize * Mth.sin(t * Mth.PI);
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }

        @Override
        protected int getLightCoords(float partialTickTime) {
            // Forces block light to full 15 so the speck stays bright in dark water, keeping the
            // sky-light part from the base value.
            return LightCoordsUtil.withBlock(super.getLightCoords(partialTickTime), 15);
        }

        static ParticleProvider<SimpleParticleType> provider(SpriteSet sprites) {
            return (type, level, x, y, z, xa, ya, za, random)
                    -> new Glimmer(level, x, y, z, xa, ya, za, sprites, random);
        }
    }

    /**
     * A cloud of ink that grows as it fades.
     */
    static final class Ink extends SingleQuadParticle {
        /**
         * Kept because tick rewrites quadSize from it every tick.
         */
        private final float startSize;

        Ink(ClientLevel level, double x, double y, double z, double xa, double ya, double za,
                SpriteSet sprites, RandomSource random) {
            // Picks a random sprite, with a lifetime of 40 to 79 ticks. Roll is random and oRoll
            // matches it so the first frame does not interpolate a spin. Alpha starts at 0, so the
            // particle is invisible until tick raises it.
            super(level, x, y, z, sprites.get(random));
            this.xd = xa;
            this.yd = ya;
            this.zd = za;
            this.gravity = 0.0f;
            this.friction = 0.92f;
            this.hasPhysics = false;
            this.lifetime = 40 + random.nextInt(40);
            this.startSize = 0.5f + random.nextFloat() * 0.6f;
            this.quadSize = this.startSize;
            this.roll = random.nextFloat() * Mth.TWO_PI;
            this.oRoll = this.roll;
            this.alpha = 0.0f;
        }

        @Override
        public void tick() {
            super.tick();
            // super.tick runs first, so age has already advanced and movement been applied before
            // size and alpha are set.
            float t = this.age / (float) this.lifetime;
            // Grows while it dilutes; alpha fades in at the start and out at the end.
            this.quadSize = this.startSize * (0.7f + t * 0.8f);
            // Example with lifetime 60 at age 3: t is 0.05, the fade-in factor is 0.5, and alpha
            // is about 0.42 while size is 0.74 of startSize. As t nears 1, alpha nears 0 and size
            // nears 1.5 of startSize.
            this.alpha = Math.min(1f, this.age / 6f) * (1f - t * t) * 0.85f;
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }

        static ParticleProvider<SimpleParticleType> provider(SpriteSet sprites) {
            return (type, level, x, y, z, xa, ya, za, random)
                    -> new Ink(level, x, y, z, xa, ya, za, sprites, random);
        }
    }

    /**
     * A short-lived bubble of air, lit with some block light.
     */
    static final class AirBubble extends SingleQuadParticle {
        /**
         * Lasts only 5 ticks, sized 0.22 to 0.34, with no velocity taken from the spawn call.
         */
        AirBubble(ClientLevel level, double x, double y, double z, SpriteSet sprites, RandomSource random) {
            super(level, x, y, z, sprites.get(random));
            this.gravity = 0.0f;
            this.hasPhysics = false;
            this.lifetime = 5;
            this.quadSize = 0.22f + random.nextFloat() * 0.12f;
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }

        @Override
        protected int getLightCoords(float partialTickTime) {
            // Block light 12, dimmer than the glimmer's 15.
            return LightCoordsUtil.withBlock(super.getLightCoords(partialTickTime), 12);
        }

        static ParticleProvider<SimpleParticleType> provider(SpriteSet sprites) {
            // The spawn velocity arguments are dropped here.
            return (type, level, x, y, z, xa, ya, za, random)
                    -> new AirBubble(level, x, y, z, sprites, random);
        }
    }
}
