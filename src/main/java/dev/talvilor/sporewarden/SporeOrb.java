/*
 * Drives a thrown orb by stepping its own position and velocity each tick instead of relying on
 * projectile physics. The client only dead-reckons the arc and adds a particle trail. The server
 * owns all collision: it tests living targets along the swept path, then probes terrain on each
 * axis to reflect and damp velocity, spending the bounce budget. Every ending goes through
 * detonate, which hurts and afflicts targets in a sphere, leaves a shrinking poison cloud and
 * discards the orb. canHitTarget is the single filter for both the direct hit and the blast. Orbs
 * are never written to disk.
 */
package dev.talvilor.sporewarden;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Magic spore orb. Arcs under light gravity; bounces off terrain up to {@code bouncesLeft} times;
 * detonates in a poison cloud on a living-entity hit, bounce exhaustion, or fuse end (~4s). */
public class SporeOrb extends Projectile implements GeoEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.spore_orb.idle");
    /**
     * Fuse in ticks. It is checked after super.tick(), so the orb detonates on the tick where
     * tickCount reaches 80.
     */
    private static final int MAX_TICKS = 80;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Defaults for an orb built by the engine. spawn overwrites both fields before the orb enters
     * the world.
     */
    private float damage = 9F;
    private int bouncesLeft = 2;

    public SporeOrb(EntityType<? extends SporeOrb> type, Level level) {
        super(type, level);
    }

    /** Spawns an orb with the given owner, velocity, damage and bounce budget. */
    static SporeOrb spawn(ServerLevel level, @Nullable LivingEntity owner, Vec3 pos, Vec3 vel,
                          float damage, int maxBounces) {
        SporeOrb orb = new SporeOrb(SporeWarden.SPORE_ORB.get(), level);
        orb.setOwner(owner);
        orb.setPos(pos.x, pos.y, pos.z);
        orb.setDeltaMovement(vel);
        orb.damage = damage;
        // With maxBounces 0, the first terrain contact detonates the orb. With 2, it bounces twice
        // and the third contact detonates it.
        orb.bouncesLeft = maxBounces;
        level.addFreshEntity(orb);
        return orb;
    }

    @Override
    public void tick() {
        super.tick();
        if (tickCount >= MAX_TICKS) {
            // Only the server detonates. A client copy at the fuse end stops moving and waits to
            // be removed.
            if (level() instanceof ServerLevel s) detonate(s);
            return;
        }
        Vec3 v = getDeltaMovement();
        Vec3 next = position().add(v);
        // Client branch. It applies the same 0.035 gravity step with no collision at all, so its
        // picture can drift until the server resends velocity.
        if (!(level() instanceof ServerLevel level)) {
            setPos(next.x, next.y, next.z);
            setDeltaMovement(v.x, v.y - 0.035, v.z);
            level().addParticle(ParticleTypes.SPORE_BLOSSOM_AIR, next.x, next.y + 0.2, next.z, 0, 0.01, 0);
            return;
        }

        // Entity hit — line of flight.
        AABB box = getBoundingBox().expandTowards(v).inflate(0.25);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, this::canHitTarget)) {
            // The first valid target ends the flight. The orb is moved to that target's mid-height
            // so the blast centres on it.
            setPos(e.getX(), e.getY(0.5), e.getZ());
            detonate(level);
            return;
        }
        // Terrain — probe each axis one step ahead so the orb bounces instead of sinking in;
        // the horizontal probes sit 0.3 blocks up.
        double vx = v.x;
        double vy = v.y;
        double vz = v.z;
        boolean bounced = false;
        // When falling, this probes the block under the feet after the step; when rising, the
        // block at head height. Example: y 64.2 with vy -0.5 probes the block containing 63.7,
        // which is block 63.
        BlockPos hitY = BlockPos.containing(getX(), getY() + vy + (vy < 0 ? 0 : getBbHeight()), getZ());
        if (!level.getBlockState(hitY).getCollisionShape(level, hitY).isEmpty()) {
            // Reflection keeps 72% of speed. vy -0.5 becomes 0.36, then gravity at the end of the
            // tick leaves 0.325.
            vy = -vy * 0.72;
            bounced = true;
        }
        BlockPos hitX = BlockPos.containing(getX() + vx, getY() + 0.3, getZ());
        if (!level.getBlockState(hitX).getCollisionShape(level, hitX).isEmpty()) {
            vx = -vx * 0.72;
            bounced = true;
        }
        BlockPos hitZ = BlockPos.containing(getX(), getY() + 0.3, getZ() + vz);
        if (!level.getBlockState(hitZ).getCollisionShape(level, hitZ).isEmpty()) {
            vz = -vz * 0.72;
            bounced = true;
        }
        // The axes are probed independently. A corner can flip two or three components in one
        // tick, yet that uses only one bounce.
        if (bounced) {
            if (bouncesLeft <= 0) {
                detonate(level);
                return;
            }
            bouncesLeft--;
            level.playSound(null, getX(), getY(), getZ(), SporeWarden.ORB_POP.get(),
                    SoundSource.HOSTILE, 0.9F, 1.3F);
            level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, getX(), getY() + 0.2, getZ(),
                    8, 0.2, 0.1, 0.2, 0.04);
        } else {
            // On a bounce the position is not advanced. The orb stays outside the block and leaves
            // with the reflected velocity next tick.
            setPos(next.x, next.y, next.z);
        }
        setDeltaMovement(vx, vy - 0.035, vz);
        // Marks the reflected velocity to be sent to clients, since their own integration never
        // sees the terrain.
        if (bounced) syncVelocity = true;
    }

    /** Spares the owner. A player's orb also spares players and that player's pets; any other orb
     * spares the boss, its shrooms, and creative or spectator players. */
    private boolean canHitTarget(LivingEntity e) {
        // Used both as the direct-hit filter and for blast victims, so the blast spares exactly
        // what the hit spares.
        if (!e.isAlive()) return false;
        Entity owner = getOwner();
        if (e == owner) return false;
        if (owner instanceof Player caster) {
            if (e instanceof Player) return false;
            if (e instanceof OwnableEntity pet && pet.getOwner() == caster) return false;
        } else {
            if (e instanceof SporeWardenEntity || e instanceof SporeShroom) return false;
            if (e instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        }
        return true;
    }

    private void detonate(ServerLevel level) {
        boolean playerMade = getOwner() instanceof Player;
        // getEntitiesOfClass returns a cube around the orb. The check below trims it to a sphere,
        // distance squared at most 11.56.
        double radius = 3.4;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(radius), this::canHitTarget)) {
            if (e.distanceToSqr(this) > radius * radius) continue;
            Entity owner = getOwner();
            DamageSource src = owner != null
                    ? damageSources().indirectMagic(this, owner)
                    : damageSources().magic();
            e.hurtServer(level, src, damage);
            // Amplifier 1 gives Poison II for 80 ticks. A player's orb then adds Weakness, any
            // other orb Nausea, for 60 ticks.
            e.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 1));
            e.addEffect(new MobEffectInstance(playerMade ? MobEffects.WEAKNESS : MobEffects.NAUSEA, 60, 0));
        }
        AreaEffectCloud cloud = new AreaEffectCloud(level, getX(), getY() + 0.1, getZ());
        cloud.setOwner(getOwner() instanceof LivingEntity owner ? owner : null);
        // The radius starts at 2.4 and loses 0.02 per tick, about 1.0 left after its 70 ticks. It
        // also loses 0.3 each time it applies its poison. Effects begin after a 5-tick wait.
        cloud.setRadius(2.4F);
        cloud.setRadiusOnUse(-0.3F);
        cloud.setWaitTime(5);
        cloud.setDuration(70);
        cloud.setRadiusPerTick(-0.02F);
        cloud.setCustomParticle(ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT, 0xFF94F43A));
        cloud.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0));
        level.addFreshEntity(cloud);
        level.playSound(null, getX(), getY(), getZ(), SporeWarden.ORB_POP.get(),
                playerMade ? SoundSource.PLAYERS : SoundSource.HOSTILE, 1.5F, 0.85F);
        level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, getX(), getY() + 0.3, getZ(),
                28, 0.8, 0.5, 0.8, 0.12);
        // Every path in tick returns right after detonate, so the discarded orb never moves again.
        discard();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public boolean shouldBeSaved() {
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
