/*
 * Moves a glass projectile with its own per-tick stepping and not with vanilla projectile motion.
 * On the server, each tick first sweeps a box along the velocity for living targets, burning and
 * damaging each one. It then tests the block at the next position and otherwise advances. The
 * client repeats the same movement locally and leaves a flame trail. hitIds and pierceLeft
 * together decide whether the shard flies on or shatters after a hit. A GeckoLib controller keeps
 * a looping idle animation playing.
 */
package dev.talvilor.dunesovereign;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A drifting projectile of fused glass: flies along its velocity (launched
 * shards droop slightly, rain drops fall straight), burns what it touches,
 * optionally pierces a few bodies, then shatters against blocks or bodies.
 */
public class GlassShard extends Projectile implements GeoEntity {
    /**
     * Played forever by the single controller set up in registerControllers.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.glass_shard.idle");
    /** Lifetime in ticks before the shard shatters on its own. */
    private static final int MAX_TICKS = 65;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Entity ids already struck; canHitTarget rejects them, so a piercing shard never hits the
     * same body on a later tick.
     */
    private final Set<Integer> hitIds = new HashSet<>();
    private float damage = 9.0F;
    /**
     * Bodies the shard may pass through; with 2 it damages three bodies and shatters on the third,
     * and with 0 it stops at the first.
     */
    private int pierceLeft;
    private boolean friendly;
    /**
     * Rain drops keep a constant velocity; other shards lose 0.012 vertical speed each tick.
     */
    private boolean rainDrop;

    public GlassShard(EntityType<? extends GlassShard> type, Level level) {
        super(type, level);
    }

    static GlassShard spawn(ServerLevel level, @Nullable LivingEntity owner, Vec3 pos, Vec3 vel, float damage, int pierce, boolean friendly, boolean rainDrop) {
        GlassShard shard = new GlassShard(DuneSovereign.GLASS_SHARD.get(), level);
        shard.setOwner(owner);
        shard.setPos(pos.x, pos.y, pos.z);
        shard.setDeltaMovement(vel);
        shard.damage = damage;
        shard.pierceLeft = pierce;
        shard.friendly = friendly;
        shard.rainDrop = rainDrop;
        // Set before the shard is added, so it faces its travel direction from its first frame.
        shard.orientToVelocity(vel);
        level.addFreshEntity(shard);
        return shard;
    }

    private void orientToVelocity(Vec3 v) {
        double horiz = v.horizontalDistance();
        // Near-zero velocities, under about 0.003 per tick, keep the last rotation instead of
        // snapping to an arbitrary angle.
        if (v.lengthSqr() > 1.0E-5) {
            this.setYRot((float) (Mth.atan2(-v.x, v.z) * Mth.RAD_TO_DEG));
            // Horizontal speed is floored at 1.0E-4; a straight drop (0, -0.95, 0) gives a pitch
            // of about +90°.
            this.setXRot((float) (-Mth.atan2(v.y, Math.max(horiz, 1.0E-4)) * Mth.RAD_TO_DEG));
            // Copying into the previous-rotation fields stops renderers from interpolating from a
            // stale angle.
            this.yRotO = this.getYRot();
            this.xRotO = this.getXRot();
        }
    }

    @Override
    public void tick() {
        super.tick();

        if (this.tickCount >= MAX_TICKS) {
            // Expiry shatters with sound and glass on the server; the client only removes its
            // local copy.
            if (level() instanceof ServerLevel serverLevel) {
                shatter(serverLevel);
            } else {
                discard();
            }
            return;
        }

        Vec3 v = this.getDeltaMovement();
        // Computed once and used for both the block test and the move, so both sides step the same
        // distance.
        Vec3 next = this.position().add(v);

        orientToVelocity(v); // keep facing along the current velocity

        if (level().isClientSide()) {
            // move locally and leave a flame trail
            setPos(next.x, next.y, next.z);
            if (!rainDrop) setDeltaMovement(v.x, v.y - 0.012, v.z); // slight gravity droop for launched shards
            level().addParticle(ParticleTypes.FLAME, next.x, next.y + 0.15, next.z, 0.0, 0.01, 0.0);
            return;
        }

        ServerLevel server = (ServerLevel) level();

        // entity hits: every living body the path touches; pierce lets the shard fly on
        AABB box = this.getBoundingBox().expandTowards(v).inflate(0.28);
        for (LivingEntity e : server.getEntitiesOfClass(LivingEntity.class, box, this::canHitTarget)) {
            hitIds.add(e.getId());
            Entity owner = this.getOwner();
            // With an owner, the damage is credited to it through indirect magic; ownerless shards
            // deal plain magic damage.
            DamageSource src = owner != null
                    ? server.damageSources().indirectMagic(this, owner)
                    : server.damageSources().magic();
            int prevFireTicks = e.getRemainingFireTicks();
            // Fire is applied before the hit is tried; if hurtServer returns false, the old fire
            // ticks are put back.
            e.igniteForSeconds(3.0F);
            if (e.hurtServer(server, src, damage)) {
                server.sendParticles(ParticleTypes.FLAME, e.getX(), e.getY(0.5), e.getZ(), 8, 0.25, 0.25, 0.25, 0.04);
            } else {
                // rejected hit: don't leave a phantom ignition behind
                e.setRemainingFireTicks(prevFireTicks);
            }
            if (pierceLeft > 0) {
                pierceLeft--;
                server.playSound(null, e.getX(), e.getY(0.5), e.getZ(), DuneSovereign.GLASS_SHATTER.get(),
                        friendly ? SoundSource.PLAYERS : SoundSource.HOSTILE, 0.65F, 1.35F + random.nextFloat() * 0.15F);
                continue; // keeps flying
            }
            // Snaps to the victim's mid-height so the shatter sound and particles appear on the
            // body.
            setPos(e.getX(), e.getY(0.5), e.getZ());
            shatter(server);
            return;
        }

        // block hits: any real collision shape stops the shard where it sits
        BlockPos hitPos = BlockPos.containing(next.x, next.y + 0.15, next.z);
        // Blocks with an empty collision shape, such as air, let the shard pass.
        if (!server.getBlockState(hitPos).getCollisionShape(server, hitPos).isEmpty()) {
            setPos(next.x, next.y, next.z);
            shatter(server);
            return;
        }

        setPos(next.x, next.y, next.z);
        if (!rainDrop) setDeltaMovement(v.x, v.y - 0.012, v.z);
    }

    /**
     * Same side rules as the zone's filter, plus the hitIds check; live owners and their pets are
     * compared by identity.
     */
    private boolean canHitTarget(LivingEntity e) {
        if (!e.isAlive() || hitIds.contains(e.getId())) return false;
        Entity owner = this.getOwner();
        if (e == owner) return false;
        if (friendly) {
            if (e instanceof Player) return false;
            if (owner != null && e instanceof OwnableEntity pet && pet.getOwner() == owner) return false;
            return true;
        }
        if (e instanceof DuneSovereignEntity) return false;
        if (e instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        return true;
    }

    /**
     * Plays the shatter sound, bursts glass-block and flame particles, then removes the shard.
     */
    private void shatter(ServerLevel level) {
        level.playSound(null, getX(), getY(), getZ(), DuneSovereign.GLASS_SHATTER.get(),
                friendly ? SoundSource.PLAYERS : SoundSource.HOSTILE, 0.85F, 1.05F + random.nextFloat() * 0.25F);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.GLASS.defaultBlockState()),
                getX(), getY() + 0.15, getZ(), 10, 0.22, 0.20, 0.22, 0.12);
        level.sendParticles(ParticleTypes.FLAME, getX(), getY() + 0.15, getZ(), 4, 0.15, 0.10, 0.15, 0.03);
        discard();
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A transition time of 0 means the idle loop starts with no blending.
        controllers.add(new AnimationController<>("idle", 0, t -> t.setAndContinue(IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
