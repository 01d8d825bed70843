/*
 * Defines a large two-phase ice boss mob whose server-side state drives synced animation, a boss
 * bar and area effects. A current Action and a phase number live in synced entity data: the server
 * sets them, and the client's animation controllers and particles read them back. Each server tick
 * updates the bar and freezes water and lava underfoot; while their counters run, it also applies
 * a phase-two chill aura, a blizzard and an ice aegis. hurtServer filters and scales incoming
 * damage, holds phase-one health at the half line through setHealth, and flags a pending phase
 * shift that enterPhaseTwo acts on. Death plays a timed shatter sequence before removal.
 */
package dev.talvilor.frostlord;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;

import dev.talvilor.TalviLor;
import dev.talvilor.LongRangeHurtByTargetGoal;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Frost Lord — a two-phase frost boss. Below half health it shifts into phase two,
 * gaining speed and a chilling aura. Fire hits deal extra damage and melt him.
 */
public class FrostLordEntity extends Monster implements GeoEntity {

    /**
     * The ordinal of each constant is the value synced through DATA_ACTION, so reordering or
     * inserting constants changes what every stored or in-flight id means.
     */
    public enum Action {
        NONE, CLEAVE, SWEEP, NOVA, BARRAGE, CHARGE_WINDUP, CHARGE, STUNNED,
        TOMB, BLIZZARD, PHASE_SHIFT, DYING;

        /**
         * Maps a synced id back to a constant. Out-of-range ids fall back to NONE instead of
         * throwing: with twelve constants, id 12 or -1 yields NONE, which shows the idle or walk
         * animation.
         */
        static Action byId(int id) {
            Action[] values = values();
            return id >= 0 && id < values.length ? values[id] : NONE;
        }
    }

    /**
     * Holds the ordinal of the current Action. It is written only on the server through setAction
     * and read on both sides by getAction.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION =
            SynchedEntityData.defineId(FrostLordEntity.class, EntityDataSerializers.INT);
    /**
     * Holds the phase number, starting at 1. enterPhaseTwo sets it to 2, and
     * readAdditionalSaveData restores it from the save.
     */
    private static final EntityDataAccessor<Integer> DATA_PHASE =
            SynchedEntityData.defineId(FrostLordEntity.class, EntityDataSerializers.INT);

    /**
     * Translation key for the boss bar title; barName passes the display name to it as an
     * argument.
     */
    public static final String BAR_KEY = "boss.forsaken_bosses.frost_lord";

    public static final float MODEL_SCALE = 1.6F;

    /** Damage multiplier for fire hits. */
    public static final float FIRE_WEAKNESS = 1.25F;
    /** Cap on the remaining burn ticks. */
    static final int MAX_BURN_TICKS = 60;
    /** Incoming mace smash hits are capped at this much. */
    static final float MAX_SMASH = 24.0F;
    static final float AEGIS_SHARDS = 10.0F;

    /**
     * deathTime value at which tickDeath removes the entity. It must stay above SHATTER_TICK, or
     * removal happens before the shatter effects play.
     */
    public static final int DEATH_TICKS = 100;
    public static final int SHATTER_TICK = 80;

    /**
     * Fixed modifier id, so applyPhaseTwoSpeed replaces the earlier speed bonus rather than
     * stacking a new one on each call.
     */
    private static final Identifier PHASE_TWO_SPEED = TalviLor.id("frost_lord_phase_two_speed");

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.frost_lord.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.frost_lord.walk");
    private static final RawAnimation CLEAVE = RawAnimation.begin().thenPlay("animation.frost_lord.cleave");
    private static final RawAnimation SWEEP = RawAnimation.begin().thenPlay("animation.frost_lord.sweep");
    private static final RawAnimation NOVA = RawAnimation.begin().thenPlay("animation.frost_lord.nova");
    private static final RawAnimation BARRAGE = RawAnimation.begin().thenPlay("animation.frost_lord.barrage");
    private static final RawAnimation CHARGE_WINDUP = RawAnimation.begin().thenPlayAndHold("animation.frost_lord.charge_windup");
    private static final RawAnimation CHARGE = RawAnimation.begin().thenLoop("animation.frost_lord.charge");
    private static final RawAnimation STUNNED = RawAnimation.begin().thenLoop("animation.frost_lord.stunned");
    private static final RawAnimation TOMB = RawAnimation.begin().thenPlay("animation.frost_lord.tomb");
    private static final RawAnimation BLIZZARD = RawAnimation.begin().thenPlay("animation.frost_lord.blizzard");
    private static final RawAnimation PHASE_SHIFT = RawAnimation.begin().thenPlay("animation.frost_lord.phase_shift");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.frost_lord.death");
    private static final RawAnimation PHASE_TWO_OVERLAY = RawAnimation.begin().thenLoop("animation.frost_lord.phase2_overlay");

    /**
     * GeckoLib keeps per-instance animation state here; getAnimatableInstanceCache returns it.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final ServerBossEvent bossEvent;

    /** True only while a damage call may not drop health below the 50% line. */
    private boolean holdAtHalf;
    /**
     * Set true when phase-one health reaches half of max, either from a hit or on load.
     * enterPhaseTwo does not change it.
     */
    boolean phaseShiftPending;
    /** Blizzard in effect while > 0 (counts down in customServerAiStep). */
    int blizzardTicks;
    /** Tick of the last projectile hit from more than 12 blocks away. */
    int lastSniped = -1000;
    /** Ice-aegis state: while it lasts, explosive hits burst it and deal no damage to the boss. */
    private int aegisTicks;
    /** Cooldown so one AoE hit can't burst the aegis repeatedly. */
    private int aegisBurstCooldown;

    /**
     * The boss bar gets a random id and the white progress style, and it darkens the screen for
     * players who see it. Players are added and removed as they start and stop tracking the
     * entity.
     */
    public FrostLordEntity(EntityType<? extends FrostLordEntity> type, Level level) {
        super(type, level);
        this.bossEvent = new ServerBossEvent(Mth.createInsecureUUID(this.random), barName(),
                BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.PROGRESS);
        this.bossEvent.setDarkenScreen(true);
        this.xpReward = 250;
    }

    /**
     * Knockback resistance 1.0 cancels knockback completely, and step height 1.6 lets him walk up
     * one-and-a-half-block ledges without jumping.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 640.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.27D)
                .add(Attributes.ATTACK_DAMAGE, 16.0D)
                .add(Attributes.ATTACK_KNOCKBACK, 1.5D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.FOLLOW_RANGE, 64.0D)
                .add(Attributes.ARMOR, 12.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 6.0D)
                .add(Attributes.STEP_HEIGHT, 1.6D);
    }

    /**
     * Lower numbers win. The fight goal at 1 outranks strolling and looking around, and FloatGoal
     * at 0 keeps him afloat in water above all of them. For targets, retaliation against attackers
     * comes first; the nearest-player goal is built with its must-see flag set to true.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new FrostLordFightGoal(this));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.6D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 20.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new LongRangeHurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The super call must come first so the base entity data is defined before these two keys.
        super.defineSynchedData(builder);
        builder.define(DATA_ACTION, 0);
        builder.define(DATA_PHASE, 1);
    }

    /**
     * Reads the synced id on either side; on the client this reflects the last value the server
     * sent.
     */
    public Action getAction() {
        return Action.byId(this.entityData.get(DATA_ACTION));
    }

    void setAction(Action action) {
        this.entityData.set(DATA_ACTION, action.ordinal());
    }

    /** Current phase, 1 or 2 (synced to clients). */
    public int getPhase() {
        return this.entityData.get(DATA_PHASE);
    }

    // --- animations -------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The main controller blends over 5 ticks between the clips chosen by mainAnimation. The
        // phase controller is additive, so its overlay layers on top of whatever the main
        // controller plays instead of replacing it.
        controllers.add(new AnimationController<>("main", 5, this::mainAnimation));
        controllers.add(new AnimationController<>("phase", 10, this::phaseAnimation).additiveAnimations());
    }

    private PlayState mainAnimation(AnimationTest<FrostLordEntity> test) {
        // The switch expression covers every Action, so adding a constant without a case here
        // fails to compile. NONE picks walk or idle from whether the model is moving.
        return switch (getAction()) {
            case NONE -> test.setAndContinue(test.isMoving() ? WALK : IDLE);
            case CLEAVE -> test.setAndContinue(CLEAVE);
            case SWEEP -> test.setAndContinue(SWEEP);
            case NOVA -> test.setAndContinue(NOVA);
            case BARRAGE -> test.setAndContinue(BARRAGE);
            case CHARGE_WINDUP -> test.setAndContinue(CHARGE_WINDUP);
            case CHARGE -> test.setAndContinue(CHARGE);
            case STUNNED -> test.setAndContinue(STUNNED);
            case TOMB -> test.setAndContinue(TOMB);
            case BLIZZARD -> test.setAndContinue(BLIZZARD);
            case PHASE_SHIFT -> test.setAndContinue(PHASE_SHIFT);
            case DYING -> test.setAndContinue(DEATH);
        };
    }

    private PlayState phaseAnimation(AnimationTest<FrostLordEntity> test) {
        // In phase two the looping overlay runs under every action except DYING. Returning STOP in
        // phase one or during death lets the additive layer fade out over its 10-tick transition.
        if (getPhase() >= 2 && getAction() != Action.DYING) {
            return test.setAndContinue(PHASE_TWO_OVERLAY);
        }
        return PlayState.STOP;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    // --- model-space helpers ----------------------------------------------------

    /** Transform a point from the model's own space (feet origin) to world space,
     *  for the CURRENT body yaw. */
    public Vec3 modelToWorld(double mx, double my, double mz) {
        // Model units are scaled by 0.1 into blocks and the model's x axis is mirrored, then the
        // point is rotated about the feet by 180 minus the body yaw. Example with yBodyRot 0:
        // theta is 180 degrees, cos is -1 and sin is 0, so the world point is (x + 0.1*mx, y +
        // 0.1*my, z - 0.1*mz). crown(0, 70, -1) then lands 7 blocks up and 0.1 toward +z.
        double s = 0.1F;
        double gx = -mx * s;
        double gy = my * s;
        double gz = mz * s;
        double theta = Math.toRadians(180.0D - this.yBodyRot);
        double cos = Math.cos(theta);
        double sin = Math.sin(theta);
        return new Vec3(
                getX() + gx * cos + gz * sin,
                getY() + gy,
                getZ() - gx * sin + gz * cos);
    }

    /** A point the given amount forward/right of the boss at height up (yaw-relative). */
    public Vec3 ahead(double forward, double right, double up) {
        // f is the horizontal facing vector, and (-f.z, 0, f.x) is its right-hand perpendicular.
        // Example with yaw 0: f is (0, 0, 1), so ahead(2, 1, 0) gives (x - 1, y, z + 2).
        Vec3 f = Vec3.directionFromRotation(0.0F, this.yBodyRot);
        return new Vec3(
                getX() + f.x * forward - f.z * right,
                getY() + up,
                getZ() + f.z * forward + f.x * right);
    }

    /** The top of the head. */
    public Vec3 crown() {
        return modelToWorld(0, 70, -1);
    }

    /** His left hand. */
    public Vec3 leftHand() {
        return modelToWorld(13, 20, -2);
    }

    // --- tick -------------------------------------------------------------------

    @Override
    public void aiStep() {
        // The clamp runs on both sides after the base tick, so however long a fire source sets him
        // burning, at most 60 ticks of burning remain.
        super.aiStep();
        // Clamp runaway burn times.
        if (this.getRemainingFireTicks() > MAX_BURN_TICKS) {
            this.setRemainingFireTicks(MAX_BURN_TICKS);
        }
        if (this.level().isClientSide()) {
            // Phase two raises the snowfall chance from 1 in 5 to 1 in 2 per tick. The flakes
            // spawn in a band 4.0 to 5.6 blocks up in model space and drift downward.
            if (this.isAlive() && this.random.nextInt(getPhase() >= 2 ? 2 : 5) == 0) {
                Vec3 p = modelToWorld((this.random.nextDouble() - 0.5) * 26.0,
                        40.0 + this.random.nextDouble() * 16.0, 4.0 + this.random.nextDouble() * 4.0);
                this.level().addParticle(ParticleTypes.SNOWFLAKE, p.x, p.y, p.z, 0, -0.02, 0);
            }
            // Ice boss melting: steam rises while burning.
            if (this.isOnFire() && this.random.nextInt(2) == 0) {
                this.level().addParticle(ParticleTypes.CLOUD,
                        this.getRandomX(0.8D), this.getY() + this.random.nextDouble() * this.getBbHeight(),
                        this.getRandomZ(0.8D), 0.0D, 0.06D, 0.0D);
            }
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Updated every tick from current health, so the bar follows healing as well as damage.
        this.bossEvent.setProgress(this.getHealth() / this.getMaxHealth());
        if (this.tickCount % 4 == 0) {
            // Runs every 4th tick to spread the block scan over time; freezeGround itself returns
            // early once he is dead.
            freezeGround(level);
        }
        // Phase 2 — ambient chill around the boss.
        if (getPhase() >= 2 && this.tickCount % 5 == 0) {
            chillAura(level);
        }
        if (blizzardTicks > 0) {
            // tickBlizzard decrements the counter itself, so setting blizzardTicks to N runs
            // exactly N blizzard ticks.
            tickBlizzard(level);
        }
        if (aegisTicks > 0) {
            tickAegis(level);
        }
    }

    /** Raise the ice aegis for at least the given ticks. */
    void raiseAegis(ServerLevel level, int ticks) {
        // A dead or dying boss cannot gain an aegis.
        if (!isAlive()) return;
        // The forming sound and ice burst play only when the aegis was down, so extending an
        // active aegis is silent.
        if (aegisTicks <= 0) {
            level.playSound(null, getX(), getY() + 3.0, getZ(), FrostLord.TOMB_FORM.get(),
                    getSoundSource(), 2.5F, 0.8F);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()),
                    getX(), getY() + 3.5, getZ(), 40, 1.4, 2.4, 1.4, 0.05);
        }
        // Extends but never shortens: with 30 ticks left, a call asking for 20 keeps 30.
        aegisTicks = Math.max(aegisTicks, ticks);
    }

    public boolean hasAegis() {
        return aegisTicks > 0;
    }

    private void tickAegis(ServerLevel level) {
        aegisTicks--;
        aegisBurstCooldown--;
        // Shell particles are sent every other tick, which halves packet traffic while the aegis
        // holds.
        if (this.tickCount % 2 == 0) {
            // A shimmering ice shell: snowflakes + end-rod shine around the body.
            level.sendParticles(ParticleTypes.SNOWFLAKE, getX(), getY() + 3.7, getZ(),
                    6, 1.5, 2.6, 1.5, 0.0);
            level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 3.7, getZ(),
                    1, 1.5, 2.6, 1.5, 0.0);
        }
    }

    /** The aegis bursts: an icy shockwave that hurts, freezes and flings nearby entities. */
    private void burstAegis(ServerLevel level) {
        // The 10-tick cooldown stops several explosion damage events arriving close together from
        // each setting off a shockwave.
        if (aegisBurstCooldown > 0) return;
        aegisBurstCooldown = 10;
        Vec3 c = this.position().add(0.0, 3.5, 0.0);
        level.playSound(null, c.x, c.y, c.z, FrostLord.SHATTER.get(),
                getSoundSource(), 4.0F, 0.6F);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BLUE_ICE.defaultBlockState()),
                c.x, c.y, c.z, 120, 1.6, 2.4, 1.6, 0.6);
        // With a count of 0, each sendParticles call makes one particle whose offsets act as its
        // velocity, so the 36 calls form a flat ring spreading outward at 1.4 times the unit
        // direction.
        for (int i = 0; i < 36; i++) {
            double a = Math.PI * 2 * i / 36.0;
            level.sendParticles(ParticleTypes.SNOWFLAKE, c.x, c.y, c.z, 0,
                    Math.cos(a) * 1.4, 0.1, Math.sin(a) * 1.4, 1.0);
        }
        // The box query is a coarse prefilter. Other Frost Lords, dead entities and creative or
        // spectator players are excluded.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(10.0, 4.0, 10.0),
                tgt -> tgt != this && tgt.isAlive() && !(tgt instanceof FrostLordEntity)
                && (!(tgt instanceof Player p) || !p.isCreative() && !p.isSpectator()))) {
            // Squared distance above 100 means more than 10 blocks between feet positions, which
            // turns the box into a circle of radius 10.
            if (e.distanceToSqr(this) > 100.0) continue;
            // Freezing and knockback apply only to entities the 10 magic damage actually hurt, so
            // blocking or invulnerable targets are left alone.
            if (!e.hurtServer(level, this.damageSources().indirectMagic(this, this), AEGIS_SHARDS)) continue;
            // Frozen ticks are pushed to at least 80 past the freezing threshold, so the target
            // stays frozen even if it was only partly chilled before.
            e.setTicksFrozen(Math.max(e.getTicksFrozen(), e.getTicksRequiredToFreeze() + 80));
            Vec3 away = e.position().subtract(this.position()).multiply(1.0, 0.0, 1.0);
            // An entity standing exactly on his position has no usable direction, so it is thrown
            // along +x instead of normalizing a zero vector.
            Vec3 dir = away.lengthSqr() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : away.normalize();
            e.push(dir.x * 1.2, 0.4, dir.z * 1.2);
            // Marks the new velocity to be sent, so the push reaches the client as well.
            e.syncVelocity = true;
        }
    }

    /** A blizzard: swirls players around the boss and, unless sheltered, freezes them
     *  and periodically deals damage and slowness. */
    private void tickBlizzard(ServerLevel level) {
        // The decrement comes before the modulo checks, so for a 100-tick blizzard the damage
        // pulses fire when the counter reaches 80, 60, 40, 20 and 0.
        blizzardTicks--;
        double radius = 24.0;
        // Swirling snow on the ring + a howl.
        for (int i = 0; i < 24; i++) {
            // Flakes spawn between 4 and 28 blocks out and are given a tangential velocity of
            // (-sin a, cos a), so the snow appears to circle the boss.
            double a = this.random.nextDouble() * Math.PI * 2;
            double d = 4.0 + this.random.nextDouble() * radius;
            double x = getX() + Math.cos(a) * d;
            double z = getZ() + Math.sin(a) * d;
            double y = getY() + this.random.nextDouble() * 8.0;
            level.sendParticles(ParticleTypes.SNOWFLAKE, x, y, z, 0,
                    -Math.sin(a) * 0.6, -0.15, Math.cos(a) * 0.6, 1.0);
        }
        if (blizzardTicks % 30 == 0) {
            level.playSound(null, getX(), getY() + 3.0, getZ(), FrostLord.BLIZZARD.get(),
                    getSoundSource(), 4.0F, 0.6F);
        }
        for (Player p : level.getEntitiesOfClass(Player.class,
                this.getBoundingBox().inflate(radius, 12.0, radius),
                pl -> pl.isAlive() && !pl.isCreative() && !pl.isSpectator())) {
            double dx = p.getX() - getX();
            double dz = p.getZ() - getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);
            // The box is square; this horizontal-distance check trims it to a 24-block circle.
            if (dist > radius) continue;
            // Gentle sideways push around the boss.
            if (dist > 0.1 && blizzardTicks % 2 == 0) {
                // (-dz, dx) over dist is the unit tangent around the boss, applied every other
                // tick at 0.045 per push, so players drift in the same direction the snow swirls.
                p.push(-dz / dist * 0.045, 0.0, dx / dist * 0.045);
                p.syncVelocity = true;
            }
            // Players under a roof or close to the boss are sheltered.
            boolean inside = level.canSeeSky(BlockPos.containing(p.getEyePosition()));
            if (!inside || dist < 4.5) continue;
            // Adds 6 frozen ticks per tick, capped at 60 past the threshold, so standing out in
            // the storm builds up to full freezing and then holds there.
            p.setTicksFrozen(Math.min(p.getTicksRequiredToFreeze() + 60, p.getTicksFrozen() + 6));
            if (blizzardTicks % 20 == 0) {
                p.hurtServer(level, this.damageSources().indirectMagic(this, this), 3.0f);
                // Slowness amplifier 1 (level II) lasts 40 ticks, longer than the 20-tick damage
                // interval, so it stays on the whole time a player is exposed.
                p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1));
                level.sendParticles(ParticleTypes.ITEM_SNOWBALL, p.getX(), p.getY() + 2.0,
                        p.getZ(), 8, 0.4, 0.3, 0.4, 0.1);
            }
        }
    }

    /** Still water source blocks with air above → frosted ice; lava → obsidian (source)
     *  or cobblestone. */
    private void freezeGround(ServerLevel level) {
        if (!this.isAlive()) return;
        // The center is the block under his feet; the scan covers one layer above and one below
        // it.
        BlockPos center = BlockPos.containing(
                this.getX(), this.getY() - 0.5, this.getZ());
        int r = 3;
        for (BlockPos p : BlockPos.betweenClosed(
                center.offset(-r, -1, -r), center.offset(r, 1, r))) {
            // Distance is measured from each block's center to his horizontal position at that
            // block's own height, so the cut is a vertical cylinder of radius 3.5 and ignores
            // height.
            if (p.distToCenterSqr(this.getX(), p.getY() + 0.5, this.getZ()) > (r + 0.5) * (r + 0.5)) continue;
            var state = level.getBlockState(p);
            boolean source = state.getFluidState().isSource();
            // Only still water sources with air above freeze, which leaves flowing water and
            // submerged blocks unchanged.
            if (state.is(Blocks.WATER) && source && level.getBlockState(p.above()).isAir()) {
                level.setBlockAndUpdate(p, Blocks.FROSTED_ICE.defaultBlockState());
                // The scheduled tick, 60 to 120 ticks later, drives the frosted ice's own melting.
                level.scheduleTick(p, Blocks.FROSTED_ICE, Mth.nextInt(this.random, 60, 120));
            } else if (state.getFluidState().is(FluidTags.LAVA)) {
                level.setBlockAndUpdate(p, source ? Blocks.OBSIDIAN.defaultBlockState()
                        : Blocks.COBBLESTONE.defaultBlockState());
                level.sendParticles(ParticleTypes.LARGE_SMOKE, p.getX() + 0.5, p.getY() + 1.0,
                        p.getZ() + 0.5, 3, 0.3, 0.1, 0.3, 0.02);
                if (this.random.nextInt(3) == 0) {
                    level.playSound(null, p, FrostLord.MELT.get(), this.getSoundSource(),
                            0.8F, 1.4F);
                }
            }
        }
    }

    /** Anyone close to the boss freezes fast. */
    private void chillAura(ServerLevel level) {
        // Reaches 3.5 blocks beyond his hitbox horizontally and 1 vertically. Mobs whose canFreeze
        // is false, including other Frost Lords, are skipped.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(3.5, 1.0, 3.5),
                tgt -> tgt != this && tgt.isAlive() && tgt.canFreeze()
                        && (!(tgt instanceof Player p) || !p.isCreative() && !p.isSpectator()))) {
            // Called every 5 ticks, so a target gains 12 frozen ticks every 5 ticks, capped at 40
            // past the freezing threshold.
            e.setTicksFrozen(Math.min(e.getTicksRequiredToFreeze() + 40, e.getTicksFrozen() + 12));
        }
    }

    // --- damage ------------------------------------------------------------------

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Damage that bypasses invulnerability always reaches him; everything else
        // respects the phase shift and death invulnerability.
        boolean bypass = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        // While phase-shifting or dying, ordinary damage is refused outright, before the aegis,
        // multipliers or snipe tracking are reached.
        if (!bypass && (getAction() == Action.PHASE_SHIFT || getAction() == Action.DYING)) {
            return false;
        }
        // Ice aegis: explosive hits burst it and deal no damage to the boss.
        if (!bypass && aegisTicks > 0 && source.is(DamageTypeTags.IS_EXPLOSION)) {
            burstAegis(level);
            return false;
        }
        // The stun bonus applies to every source, including ones that bypass invulnerability.
        if (getAction() == Action.STUNNED) {
            damage *= 1.5F;
        }
        // Mace smash: clamp so a single smash can't delete him.
        if (!bypass && source.getEntity() instanceof LivingEntity smasher
                && smasher.fallDistance > 1.5D && source.getWeaponItem() != null
                && source.getWeaponItem().is(Items.MACE)) {
            damage = Math.min(damage, MAX_SMASH);
        }
        // A projectile hit from more than 12 blocks away counts as sniping.
        if (source.getDirectEntity() instanceof Projectile && source.getEntity() != null
                && source.getEntity().distanceToSqr(this) > 12.0 * 12.0) {
            lastSniped = this.tickCount;
        }
        boolean fire = !bypass && isFireHit(level, source);
        if (fire) {
            damage *= FIRE_WEAKNESS;
        }

        // Phase-one damage cannot take health below half in one call. Example: at 330 of 640
        // health a 50-point hit would leave 280, but setHealth raises it to 320, which then meets
        // the half-health test below.
        holdAtHalf = getPhase() < 2 && !bypass;
        boolean hurt = super.hurtServer(level, source, damage);
        // Cleared right away so later healing or direct setHealth calls are not clamped.
        holdAtHalf = false;
        if (hurt && isAlive()) {
            if (fire) {
                Vec3 c = this.position().add(0.0, this.getBbHeight() * 0.55, 0.0);
                level.sendParticles(ParticleTypes.CLOUD, c.x, c.y, c.z, 10, 0.8, 1.2, 0.8, 0.05);
                level.sendParticles(ParticleTypes.FALLING_WATER, c.x, c.y, c.z, 12, 0.9, 1.5, 0.9, 0.0);
                level.playSound(null, c.x, c.y, c.z, FrostLord.MELT.get(), getSoundSource(),
                        1.4F, 0.9F + this.random.nextFloat() * 0.2F);
            }
            // The test uses the value after the clamp, so reaching exactly half is enough to flag
            // the shift.
            if (getPhase() < 2 && getHealth() <= getMaxHealth() * 0.5F) {
                phaseShiftPending = true;
            }
        }
        return hurt;
    }

    /** Fire damage, burning projectiles, or a Fire Aspect weapon in melee. */
    static boolean isFireHit(ServerLevel level, DamageSource source) {
        // Returns true on the first of three checks that holds: fire-tagged damage, a burning
        // projectile, or a melee weapon with Fire Aspect.
        if (source.is(DamageTypeTags.IS_FIRE)) {
            return true;
        }
        Entity direct = source.getDirectEntity();
        if (direct instanceof Projectile && direct.isOnFire()) {
            return true;
        }
        ItemStack weapon = source.getWeaponItem();
        // Requiring a living direct entity limits this to melee, so an arrow from a Fire Aspect
        // weapon does not count.
        if (weapon != null && !weapon.isEmpty() && source.getDirectEntity() instanceof LivingEntity) {
            // Fire Aspect is looked up in the level's enchantment registry; if it is missing
            // there, the hit is simply not treated as fire.
            Optional<Holder.Reference<Enchantment>> fireAspect =
                    level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(Enchantments.FIRE_ASPECT);
            return fireAspect.isPresent() && EnchantmentHelper.getItemEnchantmentLevel(fireAspect.get(), weapon) > 0;
        }
        return false;
    }

    @Override
    public void setHealth(float health) {
        // Only lowers are affected: health already above half is kept, and anything below is
        // raised to half.
        if (this.holdAtHalf) {
            health = Math.max(health, getMaxHealth() * 0.5F);
        }
        super.setHealth(health);
    }

    // --- immunities ----------------------------------------------------------------

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // Immune to fall, freezing and suffocation in walls.
        if (source.is(DamageTypeTags.IS_FALL)
                || source.is(DamageTypeTags.IS_FREEZING)
                || source.getMsgId().equals("inWall")) {
            return true;
        }
        return super.isInvulnerableTo(level, source);
    }

    @Override
    public boolean canFreeze() {
        // Keeps his own frozen ticks from building up, and makes the chill aura skip him and any
        // other Frost Lord.
        return false;
    }

    // --- phase 2 ---------------------------------------------------------------------

    void enterPhaseTwo(ServerLevel level) {
        // Setting the synced phase makes clients start the overlay animation and the faster
        // snowfall.
        this.entityData.set(DATA_PHASE, 2);
        // ADD_MULTIPLIED_BASE 0.2 adds 20% of base speed: 0.27 plus 0.054 gives 0.324.
        applyPhaseTwoSpeed();
        Vec3 c = this.position().add(0.0, 4.0, 0.0);
        FrostLord.roar(level, getX(), getY() + 6.0, getZ(), 6.0F, 0.6F);
        level.sendParticles(ParticleTypes.SNOWFLAKE, c.x, c.y, c.z, 120, 2.0, 2.5, 2.0, 0.25);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()),
                c.x, c.y, c.z, 80, 1.5, 2.0, 1.5, 0.3);
        level.playSound(null, c.x, c.y, c.z, FrostLord.SHATTER.get(), getSoundSource(), 3.0F, 0.6F);
        // Unlike the aegis burst, this push has no creative, spectator or Frost Lord filter, so
        // every living entity within the box is thrown outward.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(9.0, 3.0, 9.0), tgt -> tgt != this && tgt.isAlive())) {
            Vec3 away = e.position().subtract(this.position()).multiply(1.0, 0.0, 1.0);
            Vec3 dir = away.lengthSqr() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0)
                    : away.normalize();
            e.push(dir.x * 1.6, 0.5, dir.z * 1.6);
            e.syncVelocity = true;
        }
    }

    private void applyPhaseTwoSpeed() {
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            // A transient modifier is not written to the save, so readAdditionalSaveData reapplies
            // it when a phase-two boss loads.
            speed.addOrUpdateTransientModifier(new AttributeModifier(PHASE_TWO_SPEED, 0.2D,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    // --- death ---------------------------------------------------------------------------

    @Override
    public void die(DamageSource source) {
        // DYING is set only on the server after the base death handling, and reaches clients
        // through synced data. From then on, ordinary damage is refused, and the death clip holds
        // on its last frame.
        super.die(source);
        if (!this.level().isClientSide()) {
            setAction(Action.DYING);
            this.bossEvent.setProgress(0.0F);
            // Stops the storm at once, so the damage and freezing in tickBlizzard cannot go on
            // through the death sequence.
            blizzardTicks = 0;
        }
    }

    @Override
    protected void tickDeath() {
        // Replaces the base death tick. deathTime advances on both sides, but sounds, particles
        // and removal happen only on the server.
        this.deathTime++;
        if (!(this.level() instanceof ServerLevel level)) return;
        if (this.deathTime == 28) {
            level.playSound(null, getX(), getY(), getZ(), FrostLord.IMPACT.get(),
                    getSoundSource(), 2.5F, 0.6F);
            level.sendParticles(ParticleTypes.SNOWFLAKE, getX(), getY() + 0.3, getZ(),
                    40, 2.0, 0.2, 2.0, 0.05);
        }
        // Ice forms around him as he falls.
        if (this.deathTime > 50 && this.deathTime < 80 && this.deathTime % 6 == 0) {
            Vec3 p = this.position().add((this.random.nextDouble() - 0.5) * 3.0,
                    1.0 + this.random.nextDouble() * 4.0, (this.random.nextDouble() - 0.5) * 3.0);
            level.playSound(null, p.x, p.y, p.z, FrostLord.TOMB_FORM.get(), getSoundSource(),
                    1.5F, 0.6F + this.random.nextFloat() * 0.2F);
            level.sendParticles(ParticleTypes.SNOWFLAKE, p.x, p.y, p.z, 10, 0.6, 0.6, 0.6, 0.01);
        }
        // Shatter moment.
        if (this.deathTime == SHATTER_TICK) {
            Vec3 c = this.position().add(0.0, 2.5, 0.0);
            level.playSound(null, c.x, c.y, c.z, FrostLord.SHATTER.get(), getSoundSource(), 5.0F, 0.5F);
            level.playSound(null, c.x, c.y, c.z, FrostLord.DEATH.get(), getSoundSource(), 4.0F, 0.7F);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BLUE_ICE.defaultBlockState()),
                    c.x, c.y, c.z, 200, 1.6, 2.4, 1.6, 0.4);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()),
                    c.x, c.y, c.z, 120, 1.6, 2.4, 1.6, 0.3);
            level.sendParticles(ParticleTypes.SNOWFLAKE, c.x, c.y, c.z, 150, 2.5, 3.0, 2.5, 0.2);
        }
        // The isRemoved check keeps removal and its entity event from running twice.
        if (this.deathTime >= DEATH_TICKS && !this.isRemoved()) {
            this.level().broadcastEntityEvent(this, (byte) 60);
            this.remove(RemovalReason.KILLED);
        }
    }

    @Override
    protected int getBaseExperienceReward(ServerLevel level) {
        // Matches the xpReward set in the constructor.
        return 250;
    }

    // --- boss bar ----------------------------------------------------------------------

    private Component barName() {
        // The translated title receives the current display name, so a custom name shows up in the
        // bar.
        return Component.translatable(BAR_KEY, getDisplayName());
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // The null check covers any call made before the constructor has assigned bossEvent.
        if (this.bossEvent != null) {
            this.bossEvent.setName(barName());
        }
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // The boss bar is shown exactly to players who are tracking the entity, and hidden again
        // when tracking stops.
        this.bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossEvent.removePlayer(player);
    }

    // --- misc --------------------------------------------------------------------------

    @Override
    public boolean removeWhenFarAway(double distSqr) {
        // Never despawns because of distance from players.
        return false;
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Poison, slowness and levitation are refused before the base check runs.
        if (effect.is(MobEffects.POISON) || effect.is(MobEffects.SLOWNESS)
                || effect.is(MobEffects.LEVITATION)) {
            return false;
        }
        return super.canBeAffected(effect);
    }

    @Override
    protected boolean canRide(Entity vehicle) {
        return false;
    }

    @Override
    public boolean canUsePortal(boolean ignorePassenger) {
        return false;
    }

    @Override
    public int getMaxHeadYRot() {
        // Caps head turning at 50 degrees from the body.
        return 50;
    }

    @Override
    public int getAmbientSoundInterval() {
        // Minimum ticks between ambient sounds.
        return 180;
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return FrostLord.AMBIENT.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return FrostLord.HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return FrostLord.DEATH.get();
    }

    @Override
    protected float getSoundVolume() {
        return 2.5F;
    }

    @Override
    public float getVoicePitch() {
        // Pitch varies randomly between 0.9 and 1.0.
        return 0.9F + this.random.nextFloat() * 0.1F;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // The sound plays through the entity; the snow puff is sent only from the server.
        this.playSound(FrostLord.STEP.get(), 1.4F, 0.7F + this.random.nextFloat() * 0.15F);
        if (this.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SNOWFLAKE, this.getX(), this.getY() + 0.1, this.getZ(),
                    6, 1.0, 0.05, 1.0, 0.02);
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only the phase is saved. Action, blizzard, aegis and cooldown counters start fresh after
        // a reload.
        output.putInt("Phase", getPhase());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A save without a Phase key loads as phase one.
        this.entityData.set(DATA_PHASE, input.getIntOr("Phase", 1));
        if (getPhase() >= 2) {
            applyPhaseTwoSpeed();
        } else if (this.getHealth() <= this.getMaxHealth() * 0.5F) {
            phaseShiftPending = true;
        }
        if (this.hasCustomName()) {
            // Rebuilds the bar title so it carries any custom name loaded with the entity.
            this.bossEvent.setName(barName());
        }
    }
}
