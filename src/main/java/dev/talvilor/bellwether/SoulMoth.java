/*
 * Moves a homing projectile by hand each server tick and ends it with burst(). The client side
 * only draws the moth and flame particles. The server checks lifetime and owner, re-acquires a
 * player target if needed, steers and moves, and then tests for contact. setOwner must be called
 * before the moth's first server tick, or it bursts at once because owner is null. Owner and
 * target live only in fields, and the moth is never saved.
 */
package dev.talvilor.bellwether;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A summoned soul moth. It homes on the nearest player, zigzagging on the
 * way; on contact it bursts into soul smoke and deals a modest hit. It bursts
 * harmlessly after its lifetime or when its owner is gone. Not saved;
 * despawns on reload.
 */
public class SoulMoth extends Entity {

    /**
     * The check is tickCount > LIFETIME, so the moth bursts on tick 141.
     */
    private static final int LIFETIME = 140; // ~7 seconds
    /**
     * For the first 10 ticks the moth only drifts and decays, without homing.
     */
    private static final int HOMING_DELAY = 10;
    private static final float DAMAGE = 5.0f;

    @Nullable private LivingEntity owner;
    @Nullable private LivingEntity target;

    public SoulMoth(EntityType<? extends SoulMoth> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    void setOwner(LivingEntity owner) { this.owner = owner; }
    void setTarget(@Nullable LivingEntity target) { this.target = target; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            level().addParticle(Bellwether.SOUL_MOTH_PARTICLE.get(),
                    getX(), getY() + 0.25, getZ(), (tickCount / 2) % 4, 0.0, 0.0);
            if (tickCount % 3 == 0) {
                level().addParticle(ParticleTypes.SOUL_FIRE_FLAME,
                        getX(), getY() + 0.2, getZ(), 0.0, 0.01, 0.0);
            }
            return;
        }

        ServerLevel level = (ServerLevel) level();
        if (tickCount > LIFETIME || owner == null || !owner.isAlive()) {
            burst(level);
            return;
        }

        // Re-acquire a target if the current one is missing, dead or too far away.
        if (target == null || !target.isAlive() || target.distanceToSqr(this) > 48 * 48) {
            // The new target may be null when no qualifying player is within 32 blocks. In that
            // case the moth coasts.
            target = level.getNearestPlayer(getX(), getY(), getZ(), 32.0,
                    p -> p instanceof Player pl && !pl.isCreative() && !pl.isSpectator());
        }

        Vec3 v = getDeltaMovement();
        if (target != null && tickCount > HOMING_DELAY) {
            Vec3 aim = target.getEyePosition().subtract(0, 0.5, 0).subtract(position()).normalize();
            // Speed ramps from 0.2 and reaches the 0.42 cap at about tick 74. At tick 20, for
            // example, the cap is 0.26, and each tick adds a 0.052 step toward the target's
            // mid-body.
            double speed = Math.min(0.42, 0.2 + tickCount * 0.003);
            v = v.scale(0.88).add(aim.scale(speed * 0.2));
            // This clamp keeps the blended velocity at or below the current speed cap.
            if (v.length() > speed) v = v.normalize().scale(speed);
        } else {
            v = v.scale(0.93);
        }
        // Random jitter for a fluttering path.
        v = v.add((random.nextDouble() - 0.5) * 0.06,
                (random.nextDouble() - 0.5) * 0.05,
                (random.nextDouble() - 0.5) * 0.06);
        setDeltaMovement(v);
        // Position is advanced directly and no collision is applied, so the moth passes through
        // blocks.
        setPos(getX() + v.x, getY() + v.y, getZ() + v.z);

        if (tickCount % 14 == 0) {
            level.playSound(null, getX(), getY(), getZ(), Bellwether.MOTH_FLUTTER.get(),
                    getSoundSource(), 0.5f, 1.1f + random.nextFloat() * 0.3f);
        }

        // Contact can hit any living entity except the owner, Bellwether entities, and creative or
        // spectator players, so it is not limited to the homing target.
        List<LivingEntity> hits = level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(0.25),
                e -> e.isAlive() && e != owner && !(e instanceof BellwetherEntity)
                        && !(e instanceof Player p && (p.isCreative() || p.isSpectator())));
        if (!hits.isEmpty()) {
            // Only the first entity found is damaged, even when several overlap.
            LivingEntity victim = hits.get(0);
            // The moth is the direct source and the owner the cause, so damage is credited to the
            // owner.
            victim.hurtServer(level, damageSources().indirectMagic(this, owner), DAMAGE);
            burst(level);
        }
    }

    private void burst(ServerLevel level) {
        level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 0.25, getZ(),
                6, 0.15, 0.15, 0.15, 0.03);
        level.playSound(null, getX(), getY(), getZ(), Bellwether.MOTH_BURST.get(),
                getSoundSource(), 0.8f, 1.2f + random.nextFloat() * 0.3f);
        discard();
    }

    @Override
    public boolean isPickable() {
        return true; // lets attacks hit and pop the moth
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved()) return false;
        // Any damage pops the moth. The isRemoved guard stops a second burst if it is hit again in
        // the same tick.
        burst(level);
        return true;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
