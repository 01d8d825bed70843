/*
 * Implements a floating air bubble that refills a touching player's air. release spawns a batch of
 * these entities scattered around a point. Every tick a pocket drifts upward while in water, with
 * a small sideways wobble. On the client it only emits particles. On the server it pops when out
 * of water or past its lifetime, or when a live non-spectator player is close enough, who gets air
 * back and consumes the pocket. Pockets are never saved and take no damage.
 */
package dev.talvilor.kraken;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * A floating bubble of air: a player who touches it underwater gets air back. It pops once it
 * leaves the water or its lifetime runs out.
 */
public class AirPocket extends Entity {
    /** Ticks (18s) before the bubble pops. */
    private static final int LIFETIME = 360;
    /** Air supply given to the player who touches it. */
    private static final int AIR = 150;

    public AirPocket(EntityType<? extends AirPocket> type, Level level) {
        super(type, level);
        // With no physics the pocket moves only through the setPos calls in tick.
        this.noPhysics = true;
    }

    /** Spray {@code count} bubbles around {@code at}. */
    static void release(ServerLevel level, Vec3 at, int count) {
        for (int i = 0; i < count; i++) {
            AirPocket pocket = new AirPocket(Kraken.AIR_POCKET.get(), level);
            // A single pocket lands exactly at the point. Batches spread with a Gaussian sigma of
            // 1.2 horizontally and 0.6 vertically.
            double spread = count > 1 ? 1.2 : 0.0;
            pocket.setPos(at.x + level.getRandom().nextGaussian() * spread,
                at.y + level.getRandom().nextGaussian() * spread * 0.5,
                at.z + level.getRandom().nextGaussian() * spread);
            level.addFreshEntity(pocket);
        }
        // One sound per call regardless of count, even when count is 0.
        level.playSound(null, at.x, at.y, at.z, Kraken.POCKET.get(), SoundSource.NEUTRAL, 1.2F, 0.8F);
    }

    @Override
    public void tick() {
        super.tick();
        // Wetness is sampled at the current block before this tick's move.
        boolean wet = level().getFluidState(blockPosition()).is(FluidTags.WATER);
        // Drift: rises while submerged and wobbles a little sideways.
        double wobble = Math.sin(tickCount * 0.15) * 0.01;
        this.setPos(getX() + wobble,
            getY() + (wet ? 0.025 : 0.0),
            getZ() + Math.cos(tickCount * 0.13) * 0.01);

        // The client returns early, so popping, expiry and air refills happen on the server alone.
        if (level().isClientSide()) {
            if (tickCount % 2 == 0) {
                level().addParticle(Kraken.AIR_BUBBLE.get(),
                    getX() + random.nextGaussian() * 0.12,
                    getY() + 0.45 + random.nextGaussian() * 0.12,
                    getZ() + random.nextGaussian() * 0.12,
                    0.0, 0.0, 0.0);
            }
            if (random.nextInt(3) == 0) {
                level().addParticle(ParticleTypes.BUBBLE,
                    getX() + random.nextGaussian() * 0.3, getY() + 0.4, getZ() + random.nextGaussian() * 0.3,
                    0.0, 0.05, 0.0);
            }
            return;
        }

        ServerLevel level = (ServerLevel) level();
        // A pocket lives through tick 360 and pops on tick 361 at the latest.
        if (!wet || tickCount > LIFETIME) {
            level.sendParticles(ParticleTypes.BUBBLE_POP, getX(), getY() + 0.45, getZ(), 6, 0.2, 0.2, 0.2, 0.02);
            discard();
            return;
        }
        for (Player player : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(0.4),
            LivingEntity::isAlive)) {
            if (player.isSpectator()) {
                continue;
            }
            // Air below zero is first treated as 0, then 150 is added, and the result is capped at
            // the player's maximum. For example, -10 becomes 150 rather than 140.
            player.setAirSupply(Math.min(player.getMaxAirSupply(), Math.max(0, player.getAirSupply()) + AIR));
            level.playSound(null, getX(), getY(), getZ(), Kraken.POCKET.get(), SoundSource.PLAYERS, 1.0F, 1.3F);
            level.sendParticles(ParticleTypes.BUBBLE_POP, getX(), getY() + 0.45, getZ(), 14, 0.3, 0.3, 0.3, 0.05);
            // Only the first matching player is served, since the pocket is discarded and the loop
            // exits.
            discard();
            return;
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    /**
     * Pockets vanish on chunk unload or world save rather than being written out.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        return false;
    }
}
