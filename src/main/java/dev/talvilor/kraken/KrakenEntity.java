/*
 * Runs a multipart underwater boss. The server resolves damage, limb severing, timed regrowth, the
 * phase-one half-health clamp and the boss bar, then writes the results into six synced fields.
 * The client reads those fields to pick animations, the limb pose and particles. Every tick, nine
 * hitbox parts are moved to points on the rig; a hit on a limb part reaches hurtFromLimb, which
 * charges the limb's own health and passes a share on to hurtServer. Phase shifts, staggers, grab
 * releases and rising are raised as flags that this class sets but never reads or clears.
 */
package dev.talvilor.kraken;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.jspecify.annotations.Nullable;

/**
 * The Fathom Kraken boss. Phase one runs until half health, where a phase shift is flagged;
 * phase two regrows every limb with more health. Its eight limbs can be severed, enough
 * severings stagger it, and severed limbs regrow over time.
 *
 * <p>Everything with targets runs server-side; the client only animates the pose the synced
 * fields describe.</p>
 */
public class KrakenEntity extends Monster implements GeoEntity {

    /**
     * The ordinal is what travels in DATA_ACTION, so reordering or inserting constants changes
     * which action a given id decodes to.
     */
    public enum Action {
        NONE, RISE, LASH, GRAB, HOLD, RETRACT, BITE, INK, MAELSTROM, RAM_WINDUP, RAM, SPOUT,
        SURFACE, FLOOR, PULSE, FLINCH, STAGGER, DAZED, RECOVER, ROAR, BEACHED, DYING;

        /**
         * There are 22 constants, so valid ids are 0 to 21. Any id outside that range, such as -1
         * or 22, falls back to NONE instead of throwing.
         */
        static Action byId(int id) {
            Action[] values = values();
            return (id < 0 || id >= values.length) ? NONE : values[id];
        }

        /** Reeling states take doubled damage. */
        public boolean reeling() {
            // The same test also pauses limb regrowth in aiStep, stops sever from raising a new
            // stagger, and doubles limb damage in hurtFromLimb.
            return this == STAGGER || this == DAZED;
        }
    }

    /**
     * The server writes these and both sides read them. They hold the action ordinal, the phase (1
     * or 2), a severed bitmask where bit i is limb i, the grabbing limb or -1, that limb's reach
     * multiplier, and the jetting flag.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION =
            SynchedEntityData.defineId(KrakenEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_PHASE =
            SynchedEntityData.defineId(KrakenEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SEVERED =
            SynchedEntityData.defineId(KrakenEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_GRAB_LIMB =
            SynchedEntityData.defineId(KrakenEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_REACH =
            SynchedEntityData.defineId(KrakenEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_JETTING =
            SynchedEntityData.defineId(KrakenEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Translated with the display name as its single argument, both at construction and whenever
     * the custom name changes or is loaded.
     */
    public static final String BAR_KEY = "boss.forsaken_bosses.fathom_kraken";

    /**
     * Half of this, 260, is the floor that phase-one damage events cannot push health below unless
     * the source bypasses invulnerability.
     */
    public static final float MAX_HEALTH = 520;
    /**
     * maxLimbHealth picks between these four values using ArmRig.isTentacle and the current phase.
     */
    public static final float ARM_HEALTH = 34;
    public static final float ARM_HEALTH_P2 = 42;
    public static final float TENTACLE_HEALTH = 26;
    public static final float TENTACLE_HEALTH_P2 = 32;
    /** Severed limbs needed to stagger: three in phase one, four in phase two. */
    public static final int SEVER_PHASE_ONE = 3;
    public static final int SEVER_PHASE_TWO = 4;
    /** Damage spilling to the body when a limb takes a hit. */
    private static final float LIMB_TRANSFER = 0.6f;
    /** Eyes read as weak points: extra damage when they are struck. */
    private static final float EYE_BONUS = 1.5f;

    /** Ticks a limb ignores further hits after being struck. */
    private static final int LIMB_HIT_COOLDOWN = 8;
    /**
     * One severed limb regrows per interval: 500 ticks (25 seconds) in phase one, 360 ticks (18
     * seconds) in phase two. Three severed limbs in phase one therefore take 1500 ticks to all
     * return.
     */
    private static final int REGROW_TICKS = 500;
    private static final int REGROW_TICKS_P2 = 360;
    /**
     * tickDeath removes the body once deathTime reaches this value, 7 seconds after death.
     */
    public static final int DEATH_TICKS = 140;

    /** Model-space centre of the left eye; the right eye mirrors X. */
    static final double EYE_X = 16, EYE_Y = 26, EYE_Z = -6;

    /**
     * In GeckoLib, thenLoop clips repeat, thenPlay clips run once, and thenPlayAndHold clips
     * freeze on their last frame. INK runs once and then falls into the swim loop.
     */
    private static final RawAnimation HOVER = RawAnimation.begin().thenLoop("animation.fathom_kraken.hover");
    private static final RawAnimation SWIM = RawAnimation.begin().thenLoop("animation.fathom_kraken.swim");
    private static final RawAnimation LASH = RawAnimation.begin().thenPlay("animation.fathom_kraken.lash");
    private static final RawAnimation GRAB = RawAnimation.begin().thenPlayAndHold("animation.fathom_kraken.grab");
    private static final RawAnimation HOLD = RawAnimation.begin().thenLoop("animation.fathom_kraken.hold");
    private static final RawAnimation RETRACT = RawAnimation.begin().thenPlay("animation.fathom_kraken.retract");
    private static final RawAnimation BITE = RawAnimation.begin().thenPlay("animation.fathom_kraken.bite");
    private static final RawAnimation INK = RawAnimation.begin().thenPlay("animation.fathom_kraken.ink")
            .thenLoop("animation.fathom_kraken.swim");
    private static final RawAnimation MAELSTROM = RawAnimation.begin().thenPlay("animation.fathom_kraken.maelstrom");
    private static final RawAnimation RAM_WINDUP = RawAnimation.begin().thenPlayAndHold(
            "animation.fathom_kraken.ram_windup");
    private static final RawAnimation RAM = RawAnimation.begin().thenLoop("animation.fathom_kraken.ram");
    private static final RawAnimation SPOUT = RawAnimation.begin().thenLoop("animation.fathom_kraken.spout");
    /**
     * Shared by the SURFACE and FLOOR actions in mainAnimation.
     */
    private static final RawAnimation SUMMON = RawAnimation.begin().thenLoop("animation.fathom_kraken.summon");
    private static final RawAnimation PULSE = RawAnimation.begin().thenPlay("animation.fathom_kraken.pulse");
    private static final RawAnimation FLINCH = RawAnimation.begin().thenPlay("animation.fathom_kraken.flinch");
    private static final RawAnimation STAGGER = RawAnimation.begin().thenLoop("animation.fathom_kraken.stagger");
    private static final RawAnimation RECOVER = RawAnimation.begin().thenPlay("animation.fathom_kraken.recover");
    private static final RawAnimation ROAR = RawAnimation.begin().thenPlay("animation.fathom_kraken.roar");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.fathom_kraken.death");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Players are added and removed only through startSeenByPlayer and stopSeenByPlayer, so the
     * bar shows only to players tracking this entity.
     */
    private final ServerBossEvent bossEvent;
    /**
     * Indices 0 to 7 are the limbs and index 8 is the mantle. This order also fixes each part's
     * network id in recreateFromPacket.
     */
    private final KrakenPart[] parts;
    /**
     * Limb health is neither synced nor saved. On load it is rebuilt from the severed mask: full
     * for intact limbs, zero for severed ones.
     */
    private final float[] limbHealth = new float[8];
    /**
     * Counted down once per server tick in aiStep. A nonzero value makes hurtFromLimb drop the hit
     * entirely.
     */
    private final int[] limbCooldown = new int[8];

    /**
     * Counts ticks toward the next regrowth. It is reset to zero by every sever and every timed
     * regrowth, and it is not saved.
     */
    private int regrowTimer;
    /** Clamps health at half for a phase-one damage event. */
    private boolean holdAtHalf;
    /** Set while a limb hit passes damage on to the body, so it skips the eye check. */
    private boolean limbTransfer;
    /** Set once health falls to half in phase one. */
    boolean phaseShiftPending;
    /** Set when enough limbs are severed to stagger. */
    boolean staggerPending;
    /** Set when the severed limb was the grabbing one. */
    boolean grabReleasePending;
    /** Hits taken while holding a grabbed target. */
    int escapeHits;
    /** Latched by setRising(). */
    boolean risingPending;

    /**
     * DATA_PHASE still holds its default of 1 here, so every limb starts at phase-one health.
     * Gravity starts off, and aiStep then switches it according to water contact.
     */
    public KrakenEntity(EntityType<? extends KrakenEntity> type, Level level) {
        super(type, level);
        parts = new KrakenPart[9];
        for (int i = 0; i < 8; i++) parts[i] = new KrakenPart(this, i);
        parts[8] = new KrakenPart(this, -1); // mantle
        for (int i = 0; i < 8; i++) limbHealth[i] = maxLimbHealth(i);
        bossEvent = new ServerBossEvent(Mth.createInsecureUUID(random), barName(),
                BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.PROGRESS);
        // Experience comes from getBaseExperienceReward, which returns 220 without reading this
        // field.
        this.xpReward = 0;
        setNoGravity(true);
    }

    /**
     * A knockback resistance of 1 is the attribute's maximum, so hits never knock the body back.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.ATTACK_DAMAGE, 10)
                .add(Attributes.FOLLOW_RANGE, 64)
                .add(Attributes.ARMOR, 8)
                .add(Attributes.ARMOR_TOUGHNESS, 2)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new KrakenFightGoal(this));
        // Revenge targeting has the higher priority, so whoever hurt the boss wins over the
        // nearest player. The false argument means the nearest-player search does not require line
        // of sight.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // NONE, phase 1, no severed limbs, no grabbing limb (-1) and an unstretched reach of 1.
        builder.define(DATA_ACTION, Action.NONE.ordinal());
        builder.define(DATA_PHASE, 1);
        builder.define(DATA_SEVERED, 0);
        builder.define(DATA_GRAB_LIMB, -1);
        builder.define(DATA_REACH, 1f);
        builder.define(DATA_JETTING, false);
    }

    public Action getAction() {
        return Action.byId(entityData.get(DATA_ACTION));
    }

    void setAction(Action action) {
        entityData.set(DATA_ACTION, action.ordinal());
    }

    public int getPhase() {
        return entityData.get(DATA_PHASE);
    }

    public int severedMask() {
        return entityData.get(DATA_SEVERED);
    }

    public boolean isSevered(int limb) {
        // For example, a mask of 9 (binary 1001) means limbs 0 and 3 are severed, so isSevered(3)
        // is true and isSevered(1) is false.
        return (severedMask() & 1 << limb) != 0;
    }

    public int severedCount() {
        // Counts set bits: a mask of 9 gives 2.
        return Integer.bitCount(severedMask());
    }

    /** How many severings trigger a stagger (scales with phase). */
    public int severToStagger() {
        return getPhase() >= 2 ? SEVER_PHASE_TWO : SEVER_PHASE_ONE;
    }

    public int grabLimb() {
        return entityData.get(DATA_GRAB_LIMB);
    }

    public float reach() {
        return entityData.get(DATA_REACH);
    }

    void setGrab(int limb, float reach) {
        // Each field is written only when it actually changes, so an unchanged grab is not resent.
        // A reach within 0.001 of the current value is treated as unchanged.
        if (grabLimb() != limb) entityData.set(DATA_GRAB_LIMB, limb);
        if (Math.abs(reach() - reach) > 0.001f) entityData.set(DATA_REACH, reach);
    }

    public boolean isJetting() {
        return entityData.get(DATA_JETTING);
    }

    void setJetting(boolean jetting) {
        if (isJetting() != jetting) entityData.set(DATA_JETTING, jetting);
    }

    void setRising() {
        // Only sets the flag. Nothing in this class reads or clears risingPending.
        risingPending = true;
    }

    float maxLimbHealth(int limb) {
        // With no level attached, the phase is not consulted and the phase-one values are used.
        boolean p2 = level() != null && getPhase() >= 2;
        if (ArmRig.isTentacle(limb)) return p2 ? TENTACLE_HEALTH_P2 : TENTACLE_HEALTH;
        return p2 ? ARM_HEALTH_P2 : ARM_HEALTH;
    }

    public float limbHealth(int limb) {
        return limbHealth[limb];
    }

    /** An intact tentacle (limb 3 or 4), picked at random when both remain; -1 if neither. */
    int intactTentacle() {
        boolean a = !isSevered(3), b = !isSevered(4);
        if (a && b) return random.nextBoolean() ? 3 : 4;
        if (a) return 3;
        if (b) return 4;
        return -1;
    }

    int intactLimbs() {
        // With a mask of 9 this returns 6.
        return 8 - severedCount();
    }

    /** The limb posture this frame — the client derives it from the synced action alone. */
    public ArmRig.Pose limbPose() {
        // The pose depends only on synced state, so server and client compute the same limbPoint
        // positions for hitboxes, severing effects and particles.
        return switch (getAction()) {
            case RISE, INK, RAM_WINDUP, RAM -> ArmRig.Pose.BUNDLED;
            case BITE, MAELSTROM, SURFACE, FLOOR, PULSE, ROAR -> ArmRig.Pose.FLARED;
            case STAGGER, DAZED, BEACHED, DYING -> ArmRig.Pose.LIMP;
            default -> isJetting() ? ArmRig.Pose.BUNDLED : ArmRig.Pose.CROWN;
        };
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The 5 is GeckoLib's transition length in ticks when switching between clips.
        controllers.add(new AnimationController<>("main", 5, this::mainAnimation));
    }

    private PlayState mainAnimation(AnimationTest<KrakenEntity> state) {
        // The switch covers every Action, so each synced action always maps to a clip. NONE and
        // RISE pick swim or hover from the jetting flag, and the three reeling-style actions share
        // the stagger loop.
        return switch (getAction()) {
            case NONE, RISE -> state.setAndContinue(isJetting() ? SWIM : HOVER);
            case LASH -> state.setAndContinue(LASH);
            case GRAB -> state.setAndContinue(GRAB);
            case HOLD -> state.setAndContinue(HOLD);
            case RETRACT -> state.setAndContinue(RETRACT);
            case BITE -> state.setAndContinue(BITE);
            case INK -> state.setAndContinue(INK);
            case MAELSTROM -> state.setAndContinue(MAELSTROM);
            case RAM_WINDUP -> state.setAndContinue(RAM_WINDUP);
            case RAM -> state.setAndContinue(RAM);
            case SPOUT -> state.setAndContinue(SPOUT);
            case SURFACE, FLOOR -> state.setAndContinue(SUMMON);
            case PULSE -> state.setAndContinue(PULSE);
            case FLINCH -> state.setAndContinue(FLINCH);
            case STAGGER, DAZED, BEACHED -> state.setAndContinue(STAGGER);
            case RECOVER -> state.setAndContinue(RECOVER);
            case ROAR -> state.setAndContinue(ROAR);
            case DYING -> state.setAndContinue(DEATH);
        };
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    protected BodyRotationControl createBodyControl() {
        // Keeps the body locked to the entity's yaw.
        return new BodyRotationControl(this) {
            @Override
            public void clientTick() {
                // Replacing clientTick removes the default gradual body turn, so yBodyRot copies
                // the yaw every tick. facing and modelToWorld rely on yBodyRot.
                KrakenEntity.this.yBodyRot = KrakenEntity.this.getYRot();
            }
        };
    }

    @Override
    public void travel(Vec3 input) {
        // In water the vanilla travel handling is skipped and the stored velocity is applied
        // as-is. Any drag or turning must come from steerTowards or other callers.
        if (this.isInWater() && this.isAlive()) {
            this.move(MoverType.SELF, this.getDeltaMovement());
        } else {
            super.travel(input);
        }
    }

    @Override
    public boolean isPushedByFluid() {
        // Water currents never push the body; only its own velocity moves it.
        return false;
    }

    @Override
    public boolean canBreatheUnderwater() {
        return true;
    }

    /**
     * Blends deltaMovement toward the given speed in the direction of a point; agility sets
     * how quickly the current velocity is eased onto that course.
     */
    void steerTowards(Vec3 point, double speed, double agility) {
        Vec3 to = point.subtract(this.position());
        // The desired velocity is zero within 0.01 blocks of the point, so the body brakes there.
        // Example: with speed 0.4, agility 0.25 and a resting start, the speed toward the point is
        // 0.1 after one call and 0.175 after two.
        Vec3 desired = to.lengthSqr() < 1.0E-4 ? Vec3.ZERO : to.normalize().scale(speed);
        this.setDeltaMovement(this.getDeltaMovement().add(desired.subtract(this.getDeltaMovement()).scale(agility)));
    }

    /** Turns the body, head and pitch toward a world point, limited per step. */
    void faceTowards(Vec3 point, float maxDegrees) {
        // 22/16 = 1.375 blocks above the feet, the same pivot height used by modelToWorld.
        Vec3 eye = this.position().add(0, 22 / 16.0, 0);
        Vec3 to = point.subtract(eye);
        double horizontal = to.horizontalDistance();
        // Yaw is left alone when the point is almost straight above or below, where the horizontal
        // direction is undefined.
        if (horizontal > 0.05) {
            // Example: a point due +Z gives atan2(1, 0) = 90°, and 90 − 90 = 0, Minecraft's
            // south-facing yaw.
            float yaw = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90f;
            float turned = Mth.approachDegrees(this.getYRot(), yaw, maxDegrees);
            this.setYRot(turned);
            this.yBodyRot = turned;
            this.yHeadRot = turned;
        }
        // The 0.05 floor keeps pitch from snapping to ±90° directly overhead. The result is
        // clamped to ±60° and turns at 80% of the yaw rate.
        float pitch = (float) (-Mth.atan2(to.y, Math.max(horizontal, 0.05)) * Mth.RAD_TO_DEG);
        this.setXRot(Mth.approach(this.getXRot(), Mth.clamp(pitch, -60, 60), maxDegrees * 0.8f));
    }

    /** Unit direction the body is facing, derived from rotation alone. */
    Vec3 facing() {
        return Vec3.directionFromRotation(this.getXRot(), this.yBodyRot);
    }

    /** Converts a model-space point (pixels, pivot at y=22) into world space. */
    public Vec3 modelToWorld(double mx, double my, double mz) {
        // Pixels are divided by 16 to get blocks, and model −Z is forward. The point is first
        // pitched around the y=22 pivot, then turned by 180° − yBodyRot. Example: (0, 22, −16) at
        // pitch 0 and yaw 0 gives f=1, u=0, gz=−1, theta=180°, and lands one block toward +Z at
        // height 1.375.
        double p = Math.toRadians(getXRot());
        double f = -mz / 16.0, u = (my - 22) / 16.0;
        double f2 = f * Math.cos(p) + u * Math.sin(p);
        double u2 = -f * Math.sin(p) + u * Math.cos(p);
        double gx = -mx / 16.0, gy = 22 / 16.0 + u2, gz = -f2;
        double theta = Math.toRadians(180.0 - yBodyRot);
        double cos = Math.cos(theta), sin = Math.sin(theta);
        return new Vec3(getX() + gx * cos + gz * sin, getY() + gy, getZ() - gx * sin + gz * cos);
    }

    /** A point along one limb, as a fraction of its length. */
    Vec3 limbPoint(int limb, double fraction) {
        // Only the grabbing limb is stretched by the synced reach; every other limb uses a reach
        // of 1.
        double reach = limb == grabLimb() ? reach() : 1;
        double[] p = ArmRig.point(limb, limbPose(), fraction, reach);
        return modelToWorld(p[0], p[1], p[2]);
    }

    /** The beak point at the front of the head. */
    Vec3 beak() {
        // Twenty pixels ahead of the pivot at pivot height, which is 1.25 blocks in front.
        return modelToWorld(0, 22, -20);
    }

    @Override
    public void aiStep() {
        // Parts are moved right after the base step, so hitboxes match this tick's rotation and
        // pose before any damage is resolved.
        super.aiStep();
        updateParts();

        if (this.isInWater()) {
            // Gravity is off and air is refilled while submerged. Out of water gravity returns,
            // except while DYING, where tickDeath applies its own sinking.
            this.setNoGravity(true);
            this.setAirSupply(this.getMaxAirSupply());
        } else if (getAction() != Action.DYING) {
            this.setNoGravity(false);
        }

        // The client only spawns particles and returns. Cooldowns and regrowth below run only on
        // the server, where the cast to ServerLevel is valid.
        if (level().isClientSide()) {
            if (isJetting() && isInWater() && tickCount % 2 == 0) {
                Vec3 tail = modelToWorld(0, 22, 66);
                level().addParticle(ParticleTypes.BUBBLE, tail.x + random.nextGaussian() * 0.3,
                        tail.y + random.nextGaussian() * 0.3, tail.z + random.nextGaussian() * 0.3,
                        0, 0.02, 0);
            }
            if (getPhase() >= 2 && isAlive() && tickCount % 3 == 0) {
                // Phase two sheds glimmer around the body.
                Vec3 p = modelToWorld((random.nextDouble() - 0.5) * 26, 22 + (random.nextDouble() - 0.5) * 22,
                        random.nextDouble() * 60 - 10);
                level().addParticle(Kraken.GLIMMER.get(), p.x, p.y, p.z, 0, 0.005, 0);
            }
            return;
        }

        for (int i = 0; i < 8; i++) {
            if (limbCooldown[i] > 0) limbCooldown[i]--;
        }

        // Severed limbs regrow one at a time, paused while reeling, recovering or dying.
        Action action = getAction();
        // The timer advances only while a limb is severed and the action is not reeling, RECOVER
        // or DYING. Because of short-circuiting, it holds its count during those pauses instead of
        // being reset.
        if (severedMask() != 0 && !action.reeling()
                && action != Action.RECOVER && action != Action.DYING && ++regrowTimer >= (getPhase() >= 2 ? REGROW_TICKS_P2 : REGROW_TICKS)) {
            regrowTimer = 0;
            regrowOne((ServerLevel) level());
        }
    }

    /** Slides every hitbox to its limb so collisions and projectile hits follow the deforming rig. */
    private void updateParts() {
        for (KrakenPart part : parts) {
            Vec3 p;
            if (part.isMantle()) {
                // Model z=40 lies behind the pivot, along the body, and the box is dropped 1.1
                // blocks below that point.
                p = modelToWorld(0, 22, 40).subtract(0, 1.1, 0);
            } else {
                // A grabbing limb puts its hitbox further out along the limb.
                boolean grabbing = part.limb == grabLimb() && reach() > 1.05f;
                // An entity's position is the bottom of its box, so subtracting half the height
                // centres the box on the rig point.
                p = limbPoint(part.limb, grabbing ? 0.86 : 0.62).subtract(0, part.getBbHeight() / 2.0, 0);
            }
            // Each part carries its own previous position so it interpolates smoothly.
            Vec3 old = part.position();
            // Setting both the previous-tick and old positions to where the part just was lets
            // interpolation run from that point to the new one.
            part.setPos(p.x, p.y, p.z);
            part.xo = old.x; part.yo = old.y; part.zo = old.z;
            part.xOld = old.x; part.yOld = old.y; part.zOld = old.z;
        }
    }

    KrakenPart[] limbParts() {
        return parts;
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return parts;
    }

    @Override
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        super.recreateFromPacket(packet);
        // Parts take contiguous ids after the root so their packets can target them.
        for (int i = 0; i < parts.length; i++) parts[i].setId(packet.getId() + i + 1);
    }

    // ===== damage =====

    private boolean invulnerableNow(DamageSource source) {
        Action action = getAction();
        // ROAR and DYING block all damage except sources tagged to bypass invulnerability. Limb
        // hits use the same check.
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && (action == Action.ROAR || action == Action.DYING);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean bypass = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        if (invulnerableNow(source)) return false;

        Action action = getAction();
        // The action is read before damage is applied, so the escape count below uses the action
        // as it was when the hit landed.
        if (action.reeling()) amount *= 2.0f;

        // Hits on the eyes deal bonus damage.
        if (!limbTransfer && hitsEye(source)) {
            amount *= EYE_BONUS;
            level.playSound(null, getX(), getY() + 1.5, getZ(), Kraken.HURT.get(), getSoundSource(), 2.0f, 1.4f);
            Vec3 eye = modelToWorld(EYE_X, EYE_Y, EYE_Z);
            level.sendParticles(Kraken.INK.get(), eye.x, eye.y, eye.z, 3, 0.3, 0.3, 0.3, 0.01);
        }

        // Set only for the duration of the vanilla damage call, so setHealth clamps just this
        // event. Bypassing sources can take phase-one health below half.
        holdAtHalf = getPhase() < 2 && !bypass;
        boolean hurt = super.hurtServer(level, source, amount);
        holdAtHalf = false;

        if (hurt && isAlive()) {
            // Only hits with a causing entity count toward escaping a hold. Environmental damage
            // does not, nor a limb's share passed on here: hurtFromLimb counts that hit itself.
            if (action == Action.HOLD && source.getEntity() != null && !limbTransfer) escapeHits++;
            // Example: at 270 health, a 40-point hit in phase one is clamped to 260. That equals
            // half of 520, so the shift flag is raised.
            if (getPhase() < 2 && getHealth() <= getMaxHealth() * 0.5f) phaseShiftPending = true;
            level.sendParticles(ParticleTypes.SQUID_INK, getX(), getY() + 1.4, getZ(), 4, 0.6, 0.5, 0.6, 0.02);
        }
        return hurt;
    }

    private boolean hitsEye(DamageSource source) {
        Vec3 left = modelToWorld(EYE_X, EYE_Y, EYE_Z);
        Vec3 right = modelToWorld(-EYE_X, EYE_Y, EYE_Z);
        Entity direct = source.getDirectEntity();
        if (direct instanceof Projectile projectile) {
            Vec3 p = projectile.position();
            // A projectile counts as an eye hit when its centre is within √0.8 ≈ 0.89 blocks of
            // either eye centre.
            return p.distanceToSqr(left) < 0.8 || p.distanceToSqr(right) < 0.8;
        }
        // Melee only: the direct entity must also be the causing entity. A 6-block ray along its
        // view is tested against a 1.1-block cube around each eye.
        if (direct instanceof LivingEntity attacker && direct == source.getEntity()) {
            Vec3 from = attacker.getEyePosition();
            Vec3 to = from.add(attacker.getViewVector(1).scale(6));
            return new AABB(left, left).inflate(0.55).clip(from, to).isPresent()
                    || new AABB(right, right).inflate(0.55).clip(from, to).isPresent();
        }
        return false;
    }

    /** A hit that landed on a limb: the limb takes it in full, the body a share of it. */
    boolean hurtFromLimb(ServerLevel level, KrakenPart part, DamageSource source, float amount) {
        // Severed limbs, invulnerable moments and limbs still on cooldown reject the hit before
        // anything changes, and the body takes nothing either.
        if (invulnerableNow(source) || isSevered(part.limb)) return false;
        if (limbCooldown[part.limb] > 0) return false;
        limbCooldown[part.limb] = LIMB_HIT_COOLDOWN;

        // The limb loses the raw amount with no armor, doubled while reeling. Example: 10 damage
        // on a 34-health phase-one arm leaves it at 24.
        float limbDamage = getAction().reeling() ? amount * 2.0f : amount;
        limbHealth[part.limb] -= limbDamage;

        Vec3 p = part.position().add(0, part.getBbHeight() / 2.0, 0);
        level.sendParticles(ParticleTypes.SQUID_INK, p.x, p.y, p.z, 5, 0.25, 0.25, 0.25, 0.03);

        if (part.limb == grabLimb() && getAction() == Action.HOLD) escapeHits++;
        // Severing happens before the body share is applied, so any stagger or grab-release flag
        // is already set when that damage lands.
        if (limbHealth[part.limb] <= 0) sever(level, part.limb);

        // Pass part of the hit on to the body.
        limbTransfer = true;
        // The 60% share passes through hurtServer again, with reeling doubling, armor and the
        // half-health clamp, so a 10-point hit sends 6 (12 if reeling). The limb hit reports
        // success whatever the body call returns.
        hurtServer(level, source, amount * LIMB_TRANSFER);
        limbTransfer = false;
        return true;
    }

    /** Severs a limb: ink bursts from the stump, an air pocket is released and a held grab is let go. */
    void sever(ServerLevel level, int limb) {
        // Repeated calls for the same limb do nothing, so a limb is never severed twice.
        if (isSevered(limb)) return;
        Vec3 stump = limbPoint(limb, 0.15);
        Vec3 cut = limbPoint(limb, 0.6);
        // The effect points are computed first; the mask update then syncs the loss to clients.
        entityData.set(DATA_SEVERED, severedMask() | (1 << limb));
        limbHealth[limb] = 0;
        regrowTimer = 0;

        level.playSound(null, cut.x, cut.y, cut.z, Kraken.SEVER.get(), getSoundSource(),
                2.5f, 0.9f + random.nextFloat() * 0.2f);
        level.sendParticles(Kraken.INK.get(), stump.x, stump.y, stump.z, 14, 0.4, 0.4, 0.4, 0.02);
        level.sendParticles(ParticleTypes.SQUID_INK, cut.x, cut.y, cut.z, 20, 0.6, 0.6, 0.6, 0.05);
        // Releases an air pocket at the cut with a size argument of 1; tickDeath releases a larger
        // one of 3.
        AirPocket.release(level, cut, 1);

        // Only the grabbing limb raises the release flag.
        if (limb == grabLimb()) grabReleasePending = true;
        // A stagger is raised on reaching the phase threshold (3 or 4 severed), but not while
        // already reeling, roaring or dying.
        if (severedCount() >= severToStagger() && !getAction().reeling()
                && getAction() != Action.ROAR && getAction() != Action.DYING) {
            staggerPending = true;
        }
    }

    /** Regrows the lowest-numbered severed limb. */
    void regrowOne(ServerLevel level) {
        int mask = severedMask();
        if (mask == 0) return;
        // The lowest set bit is the lowest severed limb. Example: a mask of 20 (binary 10100) has
        // two trailing zeros, so limb 2 regrows before limb 4.
        int limb = Integer.numberOfTrailingZeros(mask);
        regrow(level, limb);
    }

    void regrowAll(ServerLevel level) {
        for (int i = 0; i < 8; i++) {
            // Only severed limbs are passed; intact limbs keep their current, possibly damaged,
            // health.
            if (isSevered(i)) regrow(level, i);
        }
    }

    private void regrow(ServerLevel level, int limb) {
        // Health is restored to the current phase's maximum, so a limb that regrows in phase two
        // gets the higher value.
        entityData.set(DATA_SEVERED, severedMask() & ~(1 << limb));
        limbHealth[limb] = maxLimbHealth(limb);
        Vec3 p = limbPoint(limb, 0.3);
        level.sendParticles(Kraken.INK.get(), p.x, p.y, p.z, 8, 0.3, 0.3, 0.3, 0.01);
        level.playSound(null, p.x, p.y, p.z, Kraken.REGROW.get(), getSoundSource(), 1.6f, 0.9f);
    }

    // ===== phase two =====

    /** Phase-one damage events stop at exactly half health. */
    @Override
    public void setHealth(float health) {
        // Only raised health is kept. Example: in phase one a request for 230 becomes 260 while
        // the flag is set.
        if (holdAtHalf) health = Math.max(health, getMaxHealth() * 0.5f);
        super.setHealth(health);
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // Immune to fall, drowning and the vanilla in-wall and fly-into-wall damage. Everything
        // else goes to the default check.
        if (source.is(DamageTypeTags.IS_FALL) || source.is(DamageTypeTags.IS_DROWNING)
                || source.getMsgId().equals("inWall") || source.getMsgId().equals("flyIntoWall")) {
            return true;
        }
        return super.isInvulnerableTo(level, source);
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        // No fall damage.
    }

    /** Enters phase two: all limbs regrow with phase-two health and the bar turns purple. */
    void enterPhaseTwo(ServerLevel level) {
        // The phase is set first so maxLimbHealth returns phase-two values. The loop after
        // regrowAll then raises intact but damaged limbs as well: an arm at 10 goes to 42.
        entityData.set(DATA_PHASE, 2);
        applyPhaseTwo();
        regrowAll(level);
        for (int i = 0; i < 8; i++) limbHealth[i] = maxLimbHealth(i);
        level.sendParticles(Kraken.GLIMMER.get(), getX(), getY() + 1.4, getZ(), 60, 2.0, 1.2, 2.0, 0.05);
    }

    private void applyPhaseTwo() {
        bossEvent.setColor(BossEvent.BossBarColor.PURPLE);
    }

    // ===== death =====

    @Override
    public void die(DamageSource source) {
        // Server only: the body switches to DYING, drops jetting and any grab, and empties the
        // bar. Clients learn the change through the synced fields.
        super.die(source);
        if (level() instanceof ServerLevel level) {
            setAction(Action.DYING);
            setJetting(false);
            setGrab(-1, 1f);
            bossEvent.setProgress(0f);
            level.sendParticles(Kraken.INK.get(), getX(), getY() + 1.4, getZ(), 40, 1.5, 1.0, 1.5, 0.03);
        }
    }

    @Override
    protected void tickDeath() {
        // This replaces the default death handling. deathTime advances on both sides, but only the
        // server moves the corpse and removes it.
        this.deathTime++;
        if (level() instanceof ServerLevel level) {
            // Velocity keeps 80% each tick and gains a downward pull: 0.025 in water, 0.08 out of
            // it.
            setDeltaMovement(getDeltaMovement().scale(0.8).add(0, isInWater() ? -0.025 : -0.08, 0));
            move(MoverType.SELF, getDeltaMovement());
            // Pitch eases toward −25 by one degree a tick.
            setXRot(Mth.approach(getXRot(), -25, 1));
            if (deathTime % 4 == 0) {
                Vec3 p = modelToWorld((random.nextDouble() - 0.5) * 30, 22, random.nextDouble() * 50 - 20);
                level.sendParticles(Kraken.INK.get(), p.x, p.y, p.z, 2, 0.3, 0.3, 0.3, 0.01);
            }
            if (deathTime == 20 || deathTime == 70) {
                level.playSound(null, getX(), getY(), getZ(), Kraken.DEATH.get(), getSoundSource(),
                        4.0f, deathTime == 20 ? 0.7f : 0.5f);
            }
            if (deathTime == 130) {
                level.sendParticles(Kraken.INK.get(), getX(), getY() + 1.4, getZ(), 80, 2.5, 1.5, 2.5, 0.05);
                AirPocket.release(level, position().add(0, 2, 0), 3);
            }
            // Removal happens once, at DEATH_TICKS, after the POOF event for the death puff.
            if (deathTime >= DEATH_TICKS && !isRemoved()) {
                level.broadcastEntityEvent(this, EntityEvent.POOF);
                remove(RemovalReason.KILLED);
            }
        }
    }

    @Override
    protected int getBaseExperienceReward(ServerLevel level) {
        return 220;
    }

    // ===== boss bar =====

    private Component barName() {
        return Component.translatable(BAR_KEY, getDisplayName());
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Example: 260 of 520 health shows as a half-full bar.
        bossEvent.setProgress(getHealth() / getMaxHealth());
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // bossEvent is null until the constructor assigns it, so any call made before then skips
        // the bar update.
        if (bossEvent != null) bossEvent.setName(barName());
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossEvent.removePlayer(player);
    }

    @Override
    public boolean removeWhenFarAway(double distSqr) {
        // The boss never despawns because of distance from players.
        return false;
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Immune to blindness, darkness and poison. Other effects go through the default check.
        if (effect.is(MobEffects.BLINDNESS) || effect.is(MobEffects.DARKNESS) || effect.is(MobEffects.POISON)) {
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
    public boolean onClimbable() {
        return false;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 220;
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return Kraken.AMBIENT.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return Kraken.HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return Kraken.DEATH.get();
    }

    @Override
    protected float getSoundVolume() {
        return 3.0f;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only the phase and severed mask are saved. Limb health, the regrowth timer, cooldowns
        // and the pending flags are not.
        output.putInt("Phase", getPhase());
        output.putInt("Severed", severedMask());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Missing keys load as phase 1 with no severed limbs.
        entityData.set(DATA_PHASE, input.getIntOr("Phase", 1));
        entityData.set(DATA_SEVERED, input.getIntOr("Severed", 0));
        // The phase is loaded first, so intact limbs are refilled to the correct phase's maximum.
        for (int i = 0; i < 8; i++) {
            limbHealth[i] = isSevered(i) ? 0 : maxLimbHealth(i);
        }
        // The purple bar is restored for phase two. A phase-one body loaded at or below half
        // health raises the shift flag again.
        if (getPhase() >= 2) applyPhaseTwo();
        else if (getHealth() <= getMaxHealth() * 0.5f) phaseShiftPending = true;
        // Refresh the bar name from the loaded custom name.
        if (hasCustomName()) bossEvent.setName(barName());
    }
}
