/*
 * Flies a web projectile on the server by hand, applying its own gravity and drag each tick and
 * then testing, in order, for living targets, then blocks, then expired lifetime. Any of the three
 * ends the shot through burst, which sends particles and a sound and discards the entity. On the
 * client, tick only spawns trail particles. The owner set through setOwner is excluded from hits
 * and credited as the source of damage and slowness.
 */
package dev.talvilor.stiltmother;

import java.util.List;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A ball of webbing spat by the Stiltmother.
 *
 * <p>It renders nothing of its own (the shot is cobweb particles), sinks slightly as it flies, and
 * bursts into cobweb particles on hitting a living entity or a block, or once its lifetime runs out.
 * A hit deals damage and applies {@code SLOWNESS}.
 */
public class WebShot extends Entity {

    /** Ticks the shot flies before bursting on its own. */
    private static final int LIFETIME = 80;

    /** Damage dealt on a hit: two hearts. */
    private static final float DAMAGE = 4.0F;

    /**
     * It stays null until setOwner is called and is not written to save data; a null owner just
     * means no one is excluded or credited.
     */
    private @Nullable LivingEntity owner;

    public WebShot(EntityType<? extends WebShot> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    /** Sets the entity that fired the shot; the shot never hits its owner. */
    void setOwner(LivingEntity owner) {
        this.owner = owner;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();

        // The client only draws the trail and returns before any motion is computed, so all hit
        // tests and moves happen server side.
        if (level().isClientSide()) {
            // Trail of webbing behind the shot.
            level().addParticle(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COBWEB.defaultBlockState()),
                    getX(), getY(), getZ(), 0.0D, 0.0D, 0.0D);
            level().addParticle(ParticleTypes.WHITE_ASH, getX(), getY(), getZ(), 0.0D, 0.0D, 0.0D);
            return;
        }

        ServerLevel level = (ServerLevel) level();
        // Light gravity and drag.
        Vec3 v = getDeltaMovement().add(0.0D, -0.03D, 0.0D).scale(0.99D);
        // Each tick, velocity loses 0.03 downward and then scales by 0.99. A shot moving (1, 0, 0)
        // next moves (0.99, -0.0297, 0), and the new velocity decides both this tick's hit tests
        // and the step.
        Vec3 from = position();
        Vec3 to = from.add(v);

        // Entities first, skipping the owner, the boss and players in creative or spectator mode.
        List<LivingEntity> hits = level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().expandTowards(v).inflate(0.3D),
                e -> e.isAlive() && e != owner && !(e instanceof StiltmotherEntity)
                        && !(e instanceof Player p && (p.isCreative() || p.isSpectator())));
        // The search box spans the whole step, widened by 0.3, so a fast shot can't pass through a
        // target between ticks. When several entities are found, only the first one listed is hit.
        if (!hits.isEmpty()) {
            LivingEntity victim = hits.get(0);
            // The damage source names the shot and its owner, which may be null.
            victim.hurtServer(level, damageSources().mobProjectile(this, owner), DAMAGE);
            // Slowness IV for 70 ticks.
            victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 70, 3), owner);
            burst(level);
            return;
        }

        // Then blocks: the shot bursts where it hits.
        if (level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.BLOCK) {
            // Entities are tested before blocks, so a target standing just in front of a wall is
            // hit before the shot bursts on the wall.
            burst(level);
            return;
        }

        // And finally range: the shot bursts once its lifetime is over.
        if (tickCount > LIFETIME) {
            // The shot bursts on tick 81, the first tick where tickCount exceeds LIFETIME.
            burst(level);
            return;
        }

        // Physics is off, so nothing else moves the shot. This manual step is its only motion, and
        // it runs only when nothing was hit.
        setDeltaMovement(v);
        setPos(to.x, to.y, to.z);
    }

    private void burst(ServerLevel level) {
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COBWEB.defaultBlockState()),
                getX(), getY(), getZ(), 16, 0.4D, 0.4D, 0.4D, 0.1D);
        // The pitch varies randomly between 0.9 and 1.1 so that repeated hits do not all sound the
        // same.
        level.playSound(null, getX(), getY(), getZ(), Stiltmother.WEB_HIT.get(), getSoundSource(), 1.0F,
                0.9F + random.nextFloat() * 0.2F);
        discard();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Returning false means the shot ignores all damage and can't be knocked out of the air.
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Shots in flight are not saved, so they vanish on unload instead of returning without
        // their owner.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
