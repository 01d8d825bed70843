/*
 * Defines a flying mob that moves without navigation or gravity. FlockGoal runs every server tick
 * and picks a point to fly toward, then calls steer. steer blends the current velocity toward that
 * point and turns the heading. travel then moves the bird by exactly that velocity. The synced
 * DATA_DIVING flag, set when a swoop starts and cleared when it ends, is what the client reads to
 * pick the animation. aiStep removes the bird through scatter once it outlives LIFETIME or no live
 * condor is nearby.
 */
package dev.talvilor.condor;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.EnumSet;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Small flying minion of the Carrion Condor.
 *
 * <p>It circles its target and periodically swoops at it, steering a smoothed velocity vector
 * directly instead of using navigation. Damage from the condor, falls and wall impacts does not
 * hurt it, and it bursts into feathers when it dies or scatters.
 */
public class CarrionFledgling extends Monster implements GeoEntity {

    /**
     * Synced to clients so the animation controller can play DIVE while it is true and FLAP
     * otherwise. Only FlockGoal sets it, and only on the server.
     */
    private static final EntityDataAccessor<Boolean> DATA_DIVING =
        SynchedEntityData.defineId(CarrionFledgling.class, EntityDataSerializers.BOOLEAN);

    private static final RawAnimation FLAP = RawAnimation.begin().thenLoop("animation.carrion_condor.flap");
    private static final RawAnimation DIVE = RawAnimation.begin().thenLoop("animation.carrion_condor.dive");

    /** Ticks after which the fledgling scatters. */
    private static final int LIFETIME = 900;

    /**
     * Animation state that GeckoLib reads through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public CarrionFledgling(EntityType<? extends CarrionFledgling> type, Level level) {
        super(type, level);
        // Gravity is off, so vertical motion comes only from the velocity that steer sets.
        this.setNoGravity(true);
        this.xpReward = 2;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, 14.0D)
            .add(Attributes.ATTACK_DAMAGE, 4.0D)
            .add(Attributes.FOLLOW_RANGE, 48.0D);
    }

    @Override
    protected void registerGoals() {
        // The only movement goal. It claims MOVE and LOOK and can run whenever the bird is alive,
        // so it controls all flight.
        this.goalSelector.addGoal(1, new FlockGoal());
        // Targets the nearest player. The false argument means the player does not need to be in
        // line of sight to be picked.
        this.targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_DIVING, false);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Controller named main with a 4-tick blend between animations. It reads DATA_DIVING every
        // animation tick, so the start and end of a swoop show up on the client.
        controllers.add(new AnimationController<>("main", 4,
            test -> test.setAndContinue(this.entityData.get(DATA_DIVING) ? DIVE : FLAP)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    protected BodyRotationControl createBodyControl() {
        // Replaces the usual body-rotation logic so the body never lags behind the head.
        return new BodyRotationControl(this) {
            @Override
            public void clientTick() {
                // The body always follows the steered heading.
                CarrionFledgling.this.yBodyRot = CarrionFledgling.this.getYRot();
            }
        };
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // Immune to the condor's attacks, to falls and to flying into walls.
        if (source.getEntity() instanceof CondorEntity
                || source.getMsgId().equals("fall")
                || source.getMsgId().equals("flyIntoWall")) {
            return true;
        }
        return super.isInvulnerableTo(level, source);
    }

    @Override
    protected boolean considersEntityAsAlly(Entity other) {
        // The condor and other fledglings are allies.
        return other instanceof CondorEntity || other instanceof CarrionFledgling || super.considersEntityAsAlly(other);
    }

    /** Blends velocity toward a point at the given speed; agility sets how fast it converges, yaw turns at most 12 degrees a tick. */
    private void steer(Vec3 point, double speed, double agility) {
        // Example: with velocity (0, 0, 0), desired (0.5, 0, 0) and agility 0.12, the new velocity
        // is (0.06, 0, 0). Each tick closes 12% of the remaining gap to the desired velocity.
        Vec3 to = point.subtract(this.position());
        // Within 0.01 blocks of the point, the desired velocity is zero, which avoids normalizing
        // a near-zero vector.
        Vec3 desired = to.lengthSqr() < 1.0E-4 ? Vec3.ZERO : to.normalize().scale(speed);
        Vec3 v = this.getDeltaMovement().add(desired.subtract(this.getDeltaMovement()).scale(agility));
        this.setDeltaMovement(v);
        // Yaw changes only when there is horizontal motion, so moving straight up or down keeps
        // the last heading.
        if (v.horizontalDistanceSqr() > 1.0E-4) {
            // atan2(z, x) minus 90 turns the velocity direction into Minecraft yaw, where 0 faces
            // +z.
            float yaw = (float) (Mth.atan2(v.z, v.x) * Mth.RAD_TO_DEG) - 90.0F;
            this.setYRot(Mth.approachDegrees(this.getYRot(), yaw, 12.0F));
            this.yBodyRot = this.getYRot();
            this.yHeadRot = this.getYRot();
        }
        // Pitch comes from vertical speed against horizontal speed, with horizontal speed floored
        // at 0.05. For example, v.y of 0.05 with no sideways motion gives -45 degrees rather than
        // -90; negative pitch means nose up.
        this.setXRot((float) (-Mth.atan2(v.y, Math.max(0.05, v.horizontalDistance())) * Mth.RAD_TO_DEG));
    }

    @Override
    public void travel(Vec3 input) {
        // While alive it moves only by its own steered velocity.
        if (this.isAlive()) {
            // The velocity is applied as it is, with no drag here, so steer alone sets the speed;
            // collisions can still stop the movement.
            this.move(MoverType.SELF, this.getDeltaMovement());
        } else {
            // Once dead, vanilla travel takes over movement.
            super.travel(input);
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // The lifetime and condor checks run only on the server and only for a living bird.
        if (!(this.level() instanceof ServerLevel level) || !this.isAlive()) return;
        // Scatter once past the lifetime, or when no live condor is within 64 blocks (checked every 40 ticks).
        if (this.tickCount > LIFETIME
            || (this.tickCount % 40 == 0
                && level.getEntitiesOfClass(CondorEntity.class, this.getBoundingBox().inflate(64), LivingEntity::isAlive).isEmpty())) {
            this.scatter(level);
        }
    }

    /** Gone, not slain: no drops, just feathers. */
    void scatter(ServerLevel level) {
        // Eight slow feathers here; die uses twelve with more speed.
        level.sendParticles(Condor.FEATHER.get(), this.getX(), this.getY() + 0.3, this.getZ(), 8, 0.3, 0.2, 0.3, 0.05);
        this.discard();
    }

    @Override
    public void die(DamageSource source) {
        // The usual death handling runs first. discard then removes the entity at once, so no body
        // is left behind for a death animation.
        super.die(source);
        // Burst into feathers and vanish right away.
        if (this.level() instanceof ServerLevel level) {
            level.sendParticles(Condor.FEATHER.get(), this.getX(), this.getY() + 0.3, this.getZ(), 12, 0.3, 0.2, 0.3, 0.08);
            this.discard();
        }
    }

    /** Always despawns when far from players. */
    @Override
    public boolean removeWhenFarAway(double distSqr) {
        return true;
    }

    /** Circles the target and periodically swoops at it. */
    private final class FlockGoal extends Goal {
        /**
         * A random starting angle spreads several fledglings around the circle instead of stacking
         * them at one spot.
         */
        private double angle = CarrionFledgling.this.random.nextDouble() * Math.PI * 2.0;
        /**
         * The first swoop comes after 40 to 99 ticks; later cooldowns last 70 to 129 ticks.
         */
        private int swoopCooldown = 40 + CarrionFledgling.this.random.nextInt(60);
        /**
         * Ticks left in the current swoop; above zero means a dive is in progress.
         */
        private int swoop;

        FlockGoal() {
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return CarrionFledgling.this.isAlive();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            if (!(CarrionFledgling.this.level() instanceof ServerLevel level)) return;
            CarrionFledgling bird = CarrionFledgling.this;
            LivingEntity target = bird.getTarget();
            // A dead target, or a player in creative or spectator mode, counts as no target for
            // this tick; the stored target itself is not cleared.
            if (target != null && (!target.isAlive() || (target instanceof Player p && (p.isCreative() || p.isSpectator())))) {
                target = null;
            }
            // With no target, the centre is the bird's own position, so it circles wherever it
            // currently is.
            Vec3 centre = target != null ? target.position() : bird.position();

            // A swoop whose target is lost ends at once: the dive flag clears and a new cooldown starts.
            if (swoop > 0 && target == null) {
                swoop = 0;
                bird.entityData.set(DATA_DIVING, false);
                swoopCooldown = 70 + bird.random.nextInt(60);
            }

            if (swoop > 0 && target != null) {
                swoop--;
                // Aims at 60% of the target's height, with speed 0.85 and agility 0.30: faster and
                // sharper than the 0.5 and 0.12 used for circling.
                bird.steer(target.position().add(0.0, target.getBbHeight() * 0.6, 0.0), 0.85, 0.30);
                // A hit is checked against the bird's box grown by 0.4. It deals 4 damage and ends
                // the swoop early by setting swoop to zero.
                if (bird.getBoundingBox().inflate(0.4).intersects(target.getBoundingBox())) {
                    target.hurtServer(level, bird.damageSources().mobAttack(bird), 4.0f);
                    level.playSound(null, bird.getX(), bird.getY(), bird.getZ(), Condor.PECK.get(), bird.getSoundSource(), 0.8f, 1.7f);
                    swoop = 0;
                }
                // Reached either when the swoop runs out or on a hit. In both cases the dive flag
                // clears and a new 70 to 129 tick cooldown starts.
                if (swoop == 0) {
                    bird.entityData.set(DATA_DIVING, false);
                    swoopCooldown = 70 + bird.random.nextInt(60);
                }
                return;
            }

            // Circle 6 blocks around the centre, about 5 above it and at least 4 above the ground (leaves ignored).
            angle += 0.09;
            double canopy = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mth.floor(centre.x), Mth.floor(centre.z));
            // Example: a target at y 64 over ground height 66 gives max(68 to 70, 70) = 70, so the
            // clearance above the ground wins.
            double want = Math.max(centre.y + 5 + Math.sin(bird.tickCount * 0.05), canopy + 4);
            bird.steer(new Vec3(centre.x + Math.cos(angle) * 6.0, want, centre.z + Math.sin(angle) * 6.0), 0.5, 0.12);

            // A swoop starts only with a live target, an expired cooldown and line of sight.
            // Because of the short-circuit, the cooldown counts down only while there is a target.
            if (target == null || --swoopCooldown > 0 || !bird.getSensing().hasLineOfSight(target)) return;
            // A swoop lasts at most 30 ticks.
            swoop = 30;
            bird.entityData.set(DATA_DIVING, true);
            level.playSound(null, bird.getX(), bird.getY(), bird.getZ(), Condor.DIVE.get(), bird.getSoundSource(), 1.0f, 1.6f);
        }
    }

    @Override
    public net.minecraft.sounds.@Nullable SoundEvent getAmbientSound() {
        return null;
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getHurtSound(DamageSource source) {
        return Condor.HURT.get();
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getDeathSound() {
        return Condor.HURT.get();
    }

    @Override
    public float getVoicePitch() {
        // High-pitched calls.
        return 1.7f + this.random.nextFloat() * 0.2f;
    }

    @Override
    protected float getSoundVolume() {
        return 0.8f;
    }
}
