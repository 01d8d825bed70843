/*
 * Implements a stationary minion mob tied to one warden by UUID. sproutNear places it on the
 * ground under a target point and records the owner. tick pins it in place, removes it after
 * MAX_LIFETIME, and every 40 ticks heals a warden within 24 blocks and poisons players within
 * reach. pulseBurst is a stronger attack triggered from outside. die plays effects, backlashes
 * damage into the warden and buffs the killer. ownerBoss re-resolves the warden on every use, so
 * an unloaded, dead or missing warden simply disables healing, backlash and the burst's
 * attribution.
 */
package dev.talvilor.sporewarden;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** A stationary mushroom bound to a Spore Warden. It poisons nearby players, periodically heals its
 * warden, bursts on the warden's command, and backlashes damage into the warden when killed.
 * Immune to fall damage, poison and nausea. */
public class SporeShroom extends Mob implements GeoEntity {
    /**
     * In ticks, 25 seconds at 20 ticks per second.
     */
    public static final int MAX_LIFETIME = 500;
    /** Damage a dying shroom deals back to its bound warden when the warden is within 24 blocks. */
    public static final float BACKLASH_DAMAGE = 12F;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.spore_shroom.idle");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private @Nullable UUID ownerUuid;

    public SporeShroom(EntityType<? extends SporeShroom> type, Level level) {
        super(type, level);
        // Experience granted when the shroom is killed.
        this.xpReward = 5;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Full knockback resistance and zero speed back up the velocity clamp in tick.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 24)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0);
    }

    /** Spawns a shroom sprouting from the ground near the requested summon target. */
    static @Nullable SporeShroom sproutNear(ServerLevel level, SporeWardenEntity owner, Vec3 targetPos) {
        // With no ground within 4 blocks below the target, nothing spawns and the caller gets
        // null.
        BlockPos g = SporeWardenFightGoal.groundBelow(level, targetPos, 4);
        if (g == null) return null;
        SporeShroom shroom = new SporeShroom(SporeWarden.SPORE_SHROOM.get(), level);
        shroom.snapTo(targetPos.x, g.getY() + 1, targetPos.z,
                level.getRandom().nextFloat() * 360F, 0F);
        // The owner is set before addFreshEntity, so the first tick already sees its warden.
        shroom.ownerUuid = owner.getUUID();
        level.addFreshEntity(shroom);
        level.playSound(null, shroom.getX(), shroom.getY(), shroom.getZ(), SporeWarden.SHROOM_SPROUT.get(),
                SoundSource.HOSTILE, 1.3F, 0.9F + shroom.random.nextFloat() * 0.2F);
        level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, shroom.getX(), shroom.getY() + 0.6, shroom.getZ(),
                18, 0.5, 0.5, 0.5, 0.05);
        return shroom;
    }

    void setOwnerBoss(SporeWardenEntity owner) {
        this.ownerUuid = owner.getUUID();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.storeNullable("Owner", UUIDUtil.CODEC, ownerUuid);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        this.ownerUuid = input.read("Owner", UUIDUtil.CODEC).orElse(null);
    }

    boolean belongsTo(SporeWardenEntity boss) {
        // Compares only UUIDs, so it works even when the warden is not loaded. An unbound shroom
        // belongs to no one.
        return ownerUuid != null && ownerUuid.equals(boss.getUUID());
    }

    private @Nullable SporeWardenEntity ownerBoss(ServerLevel level) {
        if (ownerUuid == null) return null;
        Entity e = level.getEntity(ownerUuid);
        // Returns null for an unbound, unloaded, dead or non-warden entity. Callers treat all of
        // these as no warden.
        return e instanceof SporeWardenEntity w && w.isAlive() ? w : null;
    }

    @Override
    public void tick() {
        super.tick();
        // Rooted in place: no horizontal movement and no rising, only falling.
        setDeltaMovement(0, Math.min(0.0, getDeltaMovement().y), 0);
        if (!(level() instanceof ServerLevel level) || !isAlive()) return;

        // Lifetime over: a puff of spores, then gone.
        if (tickCount >= MAX_LIFETIME) {
            level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, getX(), getY() + 0.7, getZ(),
                    12, 0.3, 0.3, 0.3, 0.03);
            // discard rather than die, so an expired shroom gives no backlash, killer buff or
            // drops.
            discard();
            return;
        }

        // First pulse at tick 40, then every 2 seconds. A nearby wounded warden regains 2 health
        // per pulse.
        if (tickCount % 40 == 0) {
            SporeWardenEntity boss = ownerBoss(level);
            if (boss != null && boss.distanceToSqr(this) <= 24 * 24) {
                if (boss.getHealth() < boss.getMaxHealth()) boss.heal(2F);
                // Visible heal beam so ally-healing is a read, not a guess.
                Vec3 start = position().add(0, 1.1, 0);
                Vec3 end = boss.position().add(0, 3.6, 0);
                // Points at i/9 for i 1 to 8 skip both endpoints, so the beam floats between the
                // shroom and the warden.
                for (int i = 1; i <= 8; i++) {
                    Vec3 p = start.lerp(end, i / 9.0);
                    level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, p.x, p.y, p.z, 1, 0.08, 0.08, 0.08, 0);
                }
            }
            // Poison aura: a short effect refreshed every pulse.
            for (Player p : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(2.2),
                    pl -> pl.isAlive() && !pl.isCreative() && !pl.isSpectator())) {
                // The 60-tick poison outlasts the 40-tick gap, so a player staying within reach is
                // never free of it.
                p.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0));
            }
        }
    }

    /** Spore burst that damages and poisons nearby players. */
    void pulseBurst(ServerLevel level) {
        level.playSound(null, getX(), getY() + 0.8, getZ(), SporeWarden.ORB_POP.get(),
                SoundSource.HOSTILE, 1.1F, 1.15F);
        level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, getX(), getY() + 0.8, getZ(),
                22, 1.2, 0.6, 1.2, 0.08);
        for (Player p : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(4),
                pl -> pl.isAlive() && !pl.isCreative() && !pl.isSpectator())) {
            // The causing entity is the warden, or null once it is gone.
            p.hurtServer(level, damageSources().indirectMagic(this, ownerBoss(level)), 6F);
            p.addEffect(new MobEffectInstance(MobEffects.POISON, 70, 0));
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Weak to axes, and to a lesser degree to fire.
        if (SporeWardenEntity.isAxeHit(source)) damage *= 2F;
        else if (SporeWardenEntity.isFireHit(level, source)) damage *= 1.5F;
        return super.hurtServer(level, source, damage);
    }

    @Override
    public void die(DamageSource source) {
        // super.die runs first, so the normal death handling is done before the backlash and
        // rewards.
        super.die(source);
        if (!(level() instanceof ServerLevel level)) return;
        level.playSound(null, getX(), getY() + 0.8, getZ(), SporeWarden.SHROOM_POP.get(),
                SoundSource.HOSTILE, 1.5F, 1.0F);
        level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, getX(), getY() + 0.8, getZ(),
                32, 0.8, 0.6, 0.8, 0.12);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.RED_MUSHROOM_BLOCK.defaultBlockState()),
                getX(), getY() + 0.9, getZ(), 16, 0.4, 0.4, 0.4, 0.12);
        // Backlash to the bound warden if it is within 24 blocks.
        SporeWardenEntity boss = ownerBoss(level);
        if (boss != null && boss.distanceToSqr(this) <= 24 * 24) {
            // The killer is credited as the cause, and the 12 damage still passes through the
            // warden's own hurtServer, including any multipliers it applies.
            boss.hurtServer(level, damageSources().indirectMagic(this, source.getEntity()), BACKLASH_DAMAGE);
            // A visible spore trail from the corpse back to the boss.
            Vec3 end = boss.position().add(0, 3.2, 0);
            Vec3 start = position().add(0, 1.0, 0);
            for (int i = 1; i <= 10; i++) {
                // Ten points at i/11 trace the trail without covering the corpse or the warden.
                Vec3 p = start.lerp(end, i / 11.0);
                level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, p.x, p.y, p.z, 2, 0.15, 0.15, 0.15, 0.02);
            }
        }
        // A living killer other than the warden is rewarded with speed and regeneration.
        if (source.getEntity() instanceof LivingEntity killer && killer.isAlive()
                && !(killer instanceof SporeWardenEntity)) {
            killer.addEffect(new MobEffectInstance(MobEffects.SPEED, 80, 0));
            killer.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 80, 0));
        }
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        if (effect.is(MobEffects.POISON) || effect.is(MobEffects.NAUSEA)) return false;
        return super.canBeAffected(effect);
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // Immune to fall damage.
        if (source.is(DamageTypeTags.IS_FALL)) return true;
        return super.isInvulnerableTo(level, source);
    }

    @Override
    public boolean isPushable() {
        // Together with the velocity clamp, this keeps crowds from shoving the shroom off its
        // spot.
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distSqr) {
        // Distance never despawns it, so MAX_LIFETIME is the only expiry.
        return false;
    }

    // --- GeckoLib ---
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("idle", 0,
                test -> test.setAndContinue(IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
