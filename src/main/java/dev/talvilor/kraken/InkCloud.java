/*
 * Implements a spherical ink cloud entity with a synced radius and lifetime. spawn sets the synced
 * radius and lifetime plus a server-only target mode and owner. radius() derives the current size
 * from age, so client particles and server effects use the same sphere. The client emits ink
 * particles scaled to that radius. Every 5 ticks the server applies effects to living entities
 * whose mid-height point lies within it, and it discards the cloud after its lifetime. In player
 * mode only survival-style players are blinded. Otherwise Enemy mobs get blindness and slowness.
 * The cloud is never saved and cannot be hurt.
 */
package dev.talvilor.kraken;

import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Spat ink: a cloud that blinds players inside it, or, when aimed at mobs, blinds and slows
 * enemies. Its owner and krakens are spared.
 */
public class InkCloud extends Entity {
    /**
     * Synced so the client can size its particles. The defaults are 4.0 and 160 ticks.
     */
    private static final EntityDataAccessor<Float> DATA_RADIUS = SynchedEntityData.defineId(InkCloud.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_LIFETIME = SynchedEntityData.defineId(InkCloud.class, EntityDataSerializers.INT);

    /**
     * Neither synced nor saved; only the server uses it.
     */
    private boolean againstPlayers = true;
    /**
     * A null owner matches no entity, so nobody but krakens is spared.
     */
    private @Nullable UUID owner;

    public InkCloud(EntityType<? extends InkCloud> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    static InkCloud spawn(ServerLevel level, Vec3 at, float radius, int lifetime, boolean againstPlayers,
                          @Nullable Entity owner) {
        InkCloud cloud = new InkCloud(Kraken.INK_CLOUD.get(), level);
        cloud.setPos(at.x, at.y, at.z);
        cloud.entityData.set(DATA_RADIUS, radius);
        cloud.entityData.set(DATA_LIFETIME, lifetime);
        cloud.againstPlayers = againstPlayers;
        cloud.owner = owner == null ? null : owner.getUUID();
        level.addFreshEntity(cloud);
        return cloud;
    }

    /** Grows in over the first ticks and shrinks over the last 30, derived from age so both sides agree. */
    public float radius() {
        float full = entityData.get(DATA_RADIUS);
        // Starts at 0.35 of full size and reaches full size at tick 13, where 0.35 + 13/20 = 1.0.
        float grow = Math.min(1.0F, 0.35F + tickCount / 20.0F);
        int left = entityData.get(DATA_LIFETIME) - tickCount;
        // Example: full size 4 at tick 5 gives 4 × 0.6 = 2.4. With 15 ticks left the factor is
        // 0.85. At 0 ticks left it bottoms out at 0.7.
        return full * grow * (left < 30 ? 0.7F + 0.3F * left / 30.0F : 1.0F);
    }

    @Override
    public void tick() {
        super.tick();
        float r = radius();
        int lifetime = entityData.get(DATA_LIFETIME);
        if (level().isClientSide()) {
            // For the last 20 ticks only 2 puffs appear. Before that, a radius of 4 gives 8 puffs
            // per tick.
            int puffs = tickCount > lifetime - 20 ? 2 : (int) (r * 2.2F);
            for (int i = 0; i < puffs; i++) {
                // A normalised Gaussian vector gives a uniform direction, and the cube root of a
                // uniform value spreads points evenly through the ball's volume. Each puff drifts
                // slowly outward along its offset.
                Vec3 d = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian())
                    .normalize().scale(Math.cbrt(random.nextDouble()) * r);
                level().addParticle(Kraken.INK.get(), getX() + d.x, getY() + d.y, getZ() + d.z,
                    d.x * 0.004, d.y * 0.004, d.z * 0.004);
            }
            return;
        }
        // The cloud is removed on the first tick past its lifetime.
        if (tickCount > lifetime) {
            discard();
            return;
        }
        // Effects are applied every 5 ticks. Their durations of 40 ticks or more keep them running
        // without gaps while a target stays inside.
        if (tickCount % 5 != 0) {
            return;
        }
        // Only entities whose middle lies inside the sphere are affected.
        ServerLevel level = (ServerLevel) level();
        // The inflated box is a cube around the cloud. The distance test below trims it to the
        // sphere.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(r), LivingEntity::isAlive)) {
            if (e.getUUID().equals(owner) || e instanceof KrakenEntity) {
                continue;
            }
            if (e.position().add(0, e.getBbHeight() / 2.0F, 0).distanceToSqr(position()) > r * r) {
                continue;
            }
            if (againstPlayers) {
                // Creative and spectator players are left alone. The blindness hides its particles
                // but shows its icon.
                if (e instanceof Player p && !p.isCreative() && !p.isSpectator()) {
                    e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0, false, false, true));
                }
            } else if (e instanceof Enemy) {
                // Enemies get a longer blindness plus slowness.
                e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 80, 0, false, true, true));
                // Amplifier 1 is Slowness II.
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1, false, true, true));
            }
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_RADIUS, 4.0F);
        builder.define(DATA_LIFETIME, 160);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    /**
     * Clouds are not written to disk, so they vanish on unload.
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
