/*
 * Wires up the client side of the Twin. `register` must receive the mod event bus: it uses that
 * bus for entity renderers and the shard particle provider, and the game bus for the boss bar
 * overlay. `MirrorShard` is the particle spawned when the Twin appears, and its provider builds
 * one shard per spawn request, passing on the sprite set.
 */
package dev.talvilor.hollowtwin.client;

import dev.talvilor.hollowtwin.HollowTwin;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class HollowTwinClient {

    private HollowTwinClient() {}

    public static void register(IEventBus modBus) {
        modBus.addListener(EntityRenderersEvent.RegisterRenderers.class, e -> {
            // The Twin and its echo share a single renderer type.
            e.registerEntityRenderer(HollowTwin.HOLLOW_TWIN.get(), MirrorFigureRenderer::new);
            e.registerEntityRenderer(HollowTwin.MIRROR_ECHO.get(), MirrorFigureRenderer::new);
            e.registerEntityRenderer(HollowTwin.RITE.get(),
                    // The rite itself has nothing to draw.
                    NoopRenderer::new);
        });
        modBus.addListener(RegisterParticleProvidersEvent.class, e ->
                e.registerSpriteSet(HollowTwin.MIRROR_SHARD.get(), MirrorShard::provider));
        // Boss bar overlay events fire on the game bus, not the mod bus.
        NeoForge.EVENT_BUS.addListener(
                CustomizeGuiOverlayEvent.BossEventProgress.class,
                HollowTwinBossBar::draw);
    }

    /**
     * A glass shard flying out of a shattering mirror, spinning while it falls
     * and fading out at the end of its life. It stays bright for its first
     * few ticks.
     */
    static final class MirrorShard extends SingleQuadParticle {

        /**
         * Roll added each tick while airborne, in radians, between −0.3 and 0.3.
         */
        private final float spin;

        MirrorShard(ClientLevel level, double x, double y, double z,
                    double xa, double ya, double za, SpriteSet sprites,
                    RandomSource random) {
            super(level, x, y, z, sprites.get(random));
            // The spawn velocity gets a horizontal jitter of ±0.05 and an upward kick of 0.1 to
            // 0.2, so shards burst up before gravity pulls them down.
            this.xd = xa + (random.nextDouble() - 0.5) * 0.1;
            this.yd = ya + 0.1 + random.nextDouble() * 0.1;
            this.zd = za + (random.nextDouble() - 0.5) * 0.1;
            this.gravity = 0.7f;
            this.friction = 0.95f;
            // Lifetime is 20 to 44 ticks.
            this.lifetime = 20 + random.nextInt(25);
            this.quadSize = 0.06f + random.nextFloat() * 0.08f;
            this.spin = (random.nextFloat() - 0.5f) * 0.6f;
            this.roll = random.nextFloat() * (float) (Math.PI * 2);
            // Setting the previous roll equal to the current roll stops the first frame from
            // interpolating from zero.
            this.oRoll = this.roll;
        }

        @Override
        public void tick() {
            super.tick();
            // The old roll is copied before the update so that rendering interpolates between the
            // last roll and the new one.
            this.oRoll = this.roll;
            // Shards stop spinning once they land.
            if (!this.onGround) this.roll += this.spin;
            // Fade out over the last ten ticks.
            this.alpha = Mth.clamp((this.lifetime - this.age) / 10f, 0f, 1f);
        }

        @Override
        protected Layer getLayer() {
            // The translucent layer is needed for the alpha fade to show.
            return Layer.TRANSLUCENT;
        }

        @Override
        protected int getLightCoords(float partialTick) {
            // Block light 15 for the first eight ticks, 10 afterwards.
            return LightCoordsUtil.withBlock(super.getLightCoords(partialTick),
                    this.age < 8 ? 0xF : 10);
        }

        static ParticleProvider<SimpleParticleType> provider(SpriteSet sprites) {
            // Registered through `registerSpriteSet`, which supplies the loaded sprite set; each
            // spawn then picks a random sprite from it.
            return (options, level, x, y, z, xa, ya, za, random) ->
                    new MirrorShard(level, x, y, z, xa, ya, za, sprites, random);
        }

    }
}
