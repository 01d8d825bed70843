/*
 * Defines client particles for the three bellwether particle types, each with a static provider
 * registered against a sprite set. Each provider reuses the spawn's speed arguments as
 * particle-specific inputs: a sprite frame for the moth, a starting velocity for the splinter, and
 * a direction plus target radius for the ring. The particles then run through the vanilla tick and
 * quad extraction, with overrides for lighting, spin, size and fade.
 */
package dev.talvilor.bellwether.client;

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

final class BellwetherParticles {

    private BellwetherParticles() {
    }

    /** A fullbright soul moth sprite; xa picks the frame, and it lives for two ticks. */
    static final class SoulMoth extends SingleQuadParticle {

        SoulMoth(ClientLevel level, double x, double y, double z, int frame, SpriteSet sprites) {
            // sprites.get(frame, 3) treats the clamped frame as an age over a lifetime of 3, so
            // frame 0 picks the first sprite and frame 3 the last; out-of-range values snap to the
            // nearest end.
            super(level, x, y, z, sprites.get(Mth.clamp(frame, 0, 3), 3));
            // The moth stays two ticks at its spawn point, with no gravity and no collision.
            this.lifetime = 2;
            this.gravity = 0.0F;
            this.hasPhysics = false;
            this.quadSize = 0.22F;
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }

        @Override
        protected int getLightCoords(float a) {
            // Forces block light to 15 while keeping the sky light at the position, so the sprite
            // reads as fullbright even in darkness.
            return LightCoordsUtil.withBlock(super.getLightCoords(a), 15);
        }

        static ParticleProvider<SimpleParticleType> provider(SpriteSet sprites) {
            // (int) xa truncates the x speed argument into the frame number; ya and za are
            // ignored.
            return (options, level, x, y, z, xa, ya, za, random) ->
                    new SoulMoth(level, x, y, z, (int) xa, sprites);
        }
    }

    /** A bone sliver that falls under gravity and spins until it lands. */
    static final class BoneSplinter extends SingleQuadParticle {

        private final float spin;

        BoneSplinter(ClientLevel level, double x, double y, double z, double xa, double ya, double za,
                     SpriteSet sprites, RandomSource random) {
            super(level, x, y, z, sprites.get(random));
            this.xd = xa;
            // Adds 0.12 upward to the given y speed, so splinters pop up before gravity pulls them
            // down.
            this.yd = ya + 0.12;
            this.zd = za;
            this.gravity = 1.0F;
            this.friction = 0.96F;
            // Each splinter lives 30 to 54 ticks, is 0.1 to 0.2 in size and spins between -0.25
            // and 0.25 radians per tick.
            this.lifetime = 30 + random.nextInt(25);
            this.quadSize = 0.1F + random.nextFloat() * 0.1F;
            this.spin = (random.nextFloat() - 0.5F) * 0.5F;
            this.roll = random.nextFloat() * Mth.TWO_PI;
            // Starting oRoll equal to roll stops the first frame from interpolating from zero.
            this.oRoll = this.roll;
        }

        @Override
        public void tick() {
            super.tick();
            // oRoll is copied before roll advances, so frames interpolate across one tick's spin;
            // once onGround is set, the roll freezes.
            this.oRoll = this.roll;
            if (!this.onGround) this.roll += spin;
        }

        @Override
        protected Layer getLayer() {
            return Layer.OPAQUE;
        }

        static ParticleProvider<SimpleParticleType> provider(SpriteSet sprites) {
            return (options, level, x, y, z, xa, ya, za, random) ->
                    new BoneSplinter(level, x, y, z, xa, ya, za, sprites, random);
        }
    }

    /**
     * One expanding toll ring. xd/zd carry the travel direction and ya the radius it should
     * reach; the lifetime follows from that radius at a fixed speed, and the quad grows as it
     * travels.
     */
    static final class TollRing extends SingleQuadParticle {

        /**
         * Ring growth speed; both the lifetime and the quad size derive from it, so changing it
         * changes both.
         */
        private static final float BLOCKS_PER_TICK = 0.55F;
        private final float angle;

        TollRing(ClientLevel level, double x, double y, double z, double xd, double maxRadius, double zd,
                 SpriteSet sprites) {
            super(level, x, y, z, sprites.first());
            // xd and zd are the horizontal velocity; friction 1 and zero gravity keep that speed
            // constant for the whole flight.
            this.xd = xd;
            this.yd = 0.0;
            this.zd = zd;
            this.gravity = 0.0F;
            this.friction = 1.0F;
            this.hasPhysics = false;
            // For example, maxRadius 5.5 gives ceil(10) = 10 ticks; a radius of zero or below
            // still lives one tick.
            this.lifetime = Math.max(1, (int) Math.ceil(maxRadius / BLOCKS_PER_TICK));
            // The heading is fixed at spawn from the velocity direction and reused by every
            // extract call.
            this.angle = (float) Mth.atan2(zd, xd);
        }

        @Override
        public float getQuadSize(float partialTick) {
            // Radius travelled so far, plus 0.13 of quad size per block on a 0.4 base; after 10
            // ticks the radius is 5.5 and the size is 0.4 + 0.715 = 1.115.
            float radius = (this.age + partialTick) * BLOCKS_PER_TICK;
            return 0.4F + radius * 0.13F;
        }

        @Override
        public void tick() {
            super.tick();
            // t is the fraction of flight spent; at t = 0.8 alpha is 1 - 0.2 / 0.4 = 0.5, and it
            // reaches 0 at t = 1.
            float t = (float) this.age / this.lifetime;
            // The light holds at full for the first 60% of flight, then fades out.
            this.alpha = t < 0.6F ? 1.0F : Math.max(0.0F, 1.0F - (t - 0.6F) / 0.4F);
        }

        @Override
        public void extract(QuadParticleRenderState state, Camera camera, float partialTick) {
            // Two flat quads facing opposite ways, turned to the travel direction, so the ring
            // shows from above and below.
            float yaw = -this.angle - Mth.HALF_PI;
            // Each quaternion tips the quad a quarter turn about X, one copy each way, and then
            // turns it by yaw about the vertical axis.
            extractRotatedQuad(state, camera, new Quaternionf().rotationY(yaw).rotateX(-Mth.HALF_PI), partialTick);
            extractRotatedQuad(state, camera, new Quaternionf().rotationY(yaw).rotateX(Mth.HALF_PI), partialTick);
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }

        @Override
        protected int getLightCoords(float a) {
            return LightCoordsUtil.withBlock(super.getLightCoords(a), 15);
        }

        static ParticleProvider<SimpleParticleType> provider(SpriteSet sprites) {
            // The ya argument becomes maxRadius, not a vertical speed; the ring's yd is always 0.
            return (options, level, x, y, z, xa, ya, za, random) ->
                    new TollRing(level, x, y, z, xa, ya, za, sprites);
        }
    }
}
