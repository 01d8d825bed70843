/*
 * Runs a flying boss mob whose whole fight state is one synced Action value, which is set through
 * setAction and read by the gravity switch, travel, the wing pose and the single animation
 * controller. Steering writes deltaMovement through steerTowards, and travel applies it with no
 * gravity while the action is airborne. Four CondorPart hitboxes are re-placed every tick from the
 * wing pose; hits on them go through hurtFromWing, which counts wing hits toward a crash and
 * passes part of the damage to hurtServer. hurtServer holds health at half during phase one and
 * raises phaseShiftPending. Death swaps the vanilla fade for a spiral fall, a landing burst and
 * removal after 100 ticks.
 */
package dev.talvilor.condor;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;

import dev.talvilor.TalviLor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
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
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.jspecify.annotations.Nullable;

/**
 * Carrion Condor boss. Flight is custom ({@link #travel}): gravity is off while airborne
 * and the goal steers deltaMovement. The wings are a multi-part hitbox with per-wing
 * cooldowns; enough wing hits ({@link #getWingHits}) make the bird crash.
 */
public class CondorEntity extends Monster implements GeoEntity {

    /**
     * What the condor is doing, synced to clients so one controller drives every
     * animation.
     */
    public enum Action {
        NONE,
        DIVE_WINDUP,
        DIVE,
        STRIKE,
        RAKE,
        GUST,
        BONE_DROP,
        SNATCH,
        SCREECH,
        CRASH,
        STUNNED,
        TAKEOFF,
        LANDED,
        PECK,
        BUFFET,
        UPDRAFT,
        CALL,
        DYING;

        /**
         * Turns the synced number back into an action, and any id outside the range falls back to
         * NONE (for example -1, or 18 with the eighteen constants here). setAction sends
         * ordinal(), so reordering or inserting constants changes which action every number means.
         */
        static Action byId(int id) {
            Action[] all = values();
            return id >= 0 && id < all.length ? all[id] : NONE;
        }

        /** True while on the ground (landed, pecking, buffeting, crashed, stunned, dying). */
        public boolean grounded() {
            // Every action not listed here, including TAKEOFF and SNATCH, counts as airborne,
            // which turns gravity off in setAction and makes isFlying true.
            return this == CRASH || this == STUNNED || this == LANDED || this == PECK || this == BUFFET || this == DYING;
        }
    }

    /**
     * Synced values written on the server: the action ordinal, the phase (1 or 2), the flap flag
     * and the wing-hit count. The client-only banking, flap sound and animation code reads these.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION =
            SynchedEntityData.defineId(CondorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_PHASE =
            SynchedEntityData.defineId(CondorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_FLAPPING =
            SynchedEntityData.defineId(CondorEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_WING_HITS =
            SynchedEntityData.defineId(CondorEntity.class, EntityDataSerializers.INT);

    /**
     * Translation key for the boss bar title; barName passes the display name as its argument, so
     * a custom name appears in the bar.
     */
    public static final String BAR_KEY = "boss.forsaken_bosses.carrion_condor";

    /** Wing hits that make the bird crash in phase one. */
    public static final int WING_HITS_PHASE_ONE = 6;
    /** Wing hits that make the bird crash in phase two. */
    public static final int WING_HITS_PHASE_TWO = 7;
    /** Ticks without a new wing hit before one wing hit heals. */
    private static final int WING_RECOVER_TICKS = 140;
    /** Per-wing ticks after a registered hit during which that wing ignores hits. */
    private static final int WING_HIT_COOLDOWN = 8;
    /** Share of wing-hit damage passed on to the body. */
    private static final float WING_TRANSFER = 0.7F;
    /**
     * Matches the tick at which tickDeath removes the body.
     */
    public static final int DEATH_TICKS = 100;

    /**
     * Id of the phase-two speed modifier. Reusing one id lets addOrUpdateTransientModifier replace
     * the modifier on repeat calls instead of adding a second one.
     */
    private static final Identifier PHASE_TWO_SPEED = TalviLor.id("condor_phase_two_speed");

    // GeckoLib animations, picked by the controller from getAction()/isFlapping().
    private static final RawAnimation SOAR = RawAnimation.begin().thenLoop("animation.carrion_condor.soar");
    private static final RawAnimation FLAP = RawAnimation.begin().thenLoop("animation.carrion_condor.flap");
    private static final RawAnimation HOVER = RawAnimation.begin().thenLoop("animation.carrion_condor.hover");
    private static final RawAnimation DIVE = RawAnimation.begin().thenLoop("animation.carrion_condor.dive");
    /**
     * Plays the strike once, then falls into the flap loop for as long as the action stays STRIKE.
     */
    private static final RawAnimation STRIKE = RawAnimation.begin().thenPlay("animation.carrion_condor.strike").thenLoop("animation.carrion_condor.flap");
    private static final RawAnimation RAKE = RawAnimation.begin().thenLoop("animation.carrion_condor.rake");
    private static final RawAnimation CARRY = RawAnimation.begin().thenLoop("animation.carrion_condor.carry");
    private static final RawAnimation SCREECH = RawAnimation.begin().thenPlay("animation.carrion_condor.screech");
    /**
     * Play-and-hold keeps the last crash frame on screen while the action stays CRASH, instead of
     * looping.
     */
    private static final RawAnimation CRASH = RawAnimation.begin().thenPlayAndHold("animation.carrion_condor.crash");
    private static final RawAnimation STUNNED = RawAnimation.begin().thenLoop("animation.carrion_condor.stunned");
    private static final RawAnimation TAKEOFF = RawAnimation.begin().thenPlay("animation.carrion_condor.takeoff").thenLoop("animation.carrion_condor.flap");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.carrion_condor.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.carrion_condor.walk");
    private static final RawAnimation PECK = RawAnimation.begin().thenPlay("animation.carrion_condor.peck");
    private static final RawAnimation BUFFET = RawAnimation.begin().thenPlay("animation.carrion_condor.buffet");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.carrion_condor.death");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Players are added and removed as they start and stop tracking the entity, and the progress
     * follows health on every server AI step.
     */
    private final ServerBossEvent bossEvent;
    /** The four wing hitboxes, two per wing; shapes come from WingRig. */
    private final CondorPart[] parts;

    /**
     * Server-only per-wing hit cooldown ticks remaining, indexed by wing side. Unsynced.
     */
    private final int[] wingCooldown = new int[2];
    /** Ticks counted toward healing one wing hit. */
    private int wingRecover;
    /** While true, health cannot drop below half. */
    private boolean holdAtHalf;

    /** Server handoff flags the goal consumes. */
    boolean phaseShiftPending;
    /**
     * crashPending is set by registerWingHit and dodgePending by hurtFromWing. Nothing in this
     * class clears them.
     */
    boolean crashPending;
    boolean dodgePending;

    /** Entity-caused hits taken while snatching. */
    int escapeHits;

    /** Client-side bank angle (degrees), smoothed toward the turn rate. */
    public float bank;
    /**
     * Last tick's bank, kept so rendering can interpolate between bankO and bank.
     */
    public float bankO;

    public CondorEntity(EntityType<? extends CondorEntity> type, Level level) {
        super(type, level);
        // Array order is side 0 inner, side 0 outer, side 1 inner, side 1 outer. updateParts
        // mirrors model x for side 1, and recreateFromPacket hands out ids in this same order.
        this.parts = new CondorPart[] {
                new CondorPart(this, 0, false), new CondorPart(this, 0, true),
                new CondorPart(this, 1, false), new CondorPart(this, 1, true)};
        // The bar's own UUID comes from the entity's random source, and its title is built here
        // before any custom name is loaded.
        this.bossEvent = new ServerBossEvent(Mth.createInsecureUUID(this.random), barName(),
                BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
        this.xpReward = 0;
        // Starts airborne: gravity is off to match the initial action NONE, which is not grounded.
        this.setNoGravity(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Base values: 400 health, 8 attack, 4 armor, 64-block follow range, 0.8 knockback
        // resistance and a one-block step. Phase two raises only the movement speed.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 400.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.ATTACK_DAMAGE, 8.0)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected void registerGoals() {
        // CondorFightGoal is the only behaviour goal, so all movement and attacks come from it.
        this.goalSelector.addGoal(1, new CondorFightGoal(this));

        // Targeting prefers whatever last hurt the condor, then the nearest player; the false
        // argument drops the line-of-sight requirement.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ACTION, 0);
        // Phase starts at 1 and only enterPhaseTwo or loading a save moves it to 2.
        builder.define(DATA_PHASE, 1);
        builder.define(DATA_FLAPPING, false);
        builder.define(DATA_WING_HITS, 0);
    }

    public Action getAction() {
        return Action.byId(this.entityData.get(DATA_ACTION));
    }

    void setAction(Action action) {
        // Only server-side writes reach clients, so calling this on a client changes nothing for
        // other viewers.
        this.entityData.set(DATA_ACTION, action.ordinal());
        // Gravity is off while airborne and on while grounded.
        this.setNoGravity(!action.grounded());
    }

    public int getPhase() {
        return this.entityData.get(DATA_PHASE);
    }

    public boolean isFlapping() {
        return this.entityData.get(DATA_FLAPPING);
    }

    void setFlapping(boolean flapping) {
        // Writes only on an actual change of the flag.
        if (this.isFlapping() != flapping) {
            this.entityData.set(DATA_FLAPPING, flapping);
        }
    }

    /** Wing hits taken so far; they heal one at a time over time. */
    public int getWingHits() {
        return this.entityData.get(DATA_WING_HITS);
    }

    /** Wing hits needed to make the bird crash in the current phase. */
    public int wingHitsToCrash() {
        // Phase one crashes at 6 hits and phase two at 7. registerWingHit also caps the stored
        // count at this value.
        return getPhase() >= 2 ? WING_HITS_PHASE_TWO : WING_HITS_PHASE_ONE;
    }

    void resetWingHits() {
        this.entityData.set(DATA_WING_HITS, 0);
    }

    /** Wing pose the rig and hitboxes build from — derived from the action states. */
    public WingRig.Pose wingPose() {
        // Folded covers the dive and the walking ground states, sprawled covers the downed states,
        // and every other action, including BUFFET and TAKEOFF, keeps the wings spread.
        // updateParts builds the hitboxes from this pose.
        return switch (getAction()) {
            case DIVE, LANDED, PECK -> WingRig.Pose.FOLDED;
            case CRASH, STUNNED, DYING -> WingRig.Pose.SPRAWLED;
            default -> WingRig.Pose.SPREAD;
        };
    }

    public boolean isFlying() {
        return !getAction().grounded();
    }

    // ── animation ───────────────────────────────────────────────────────────

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller named "main" with a 5-tick blend between animations. mainAnimation
        // chooses the clip on every animation update.
        controllers.add(new AnimationController<>("main", 5, this::mainAnimation));
    }

    private PlayState mainAnimation(AnimationTest<CondorEntity> state) {
        // The switch must cover every Action, so a new constant without a case here will not
        // compile.
        return state.setAndContinue(switch (getAction()) {
            case TAKEOFF -> TAKEOFF;
            case CRASH -> CRASH;
            case STUNNED -> STUNNED;
            // On the ground the clip follows actual movement: walk while moving, idle when
            // standing.
            case LANDED -> state.isMoving() ? WALK : IDLE;
            case PECK -> PECK;
            case BUFFET -> BUFFET;
            case SCREECH, CALL -> SCREECH;
            case STRIKE -> STRIKE;
            case RAKE -> RAKE;
            case SNATCH -> CARRY;
            case DIVE -> DIVE;
            case DIVE_WINDUP, GUST, UPDRAFT -> HOVER;
            case DYING -> DEATH;
            // Airborne defaults: flap while flapping, soar otherwise.
            case NONE, BONE_DROP -> isFlapping() ? FLAP : SOAR;
        });
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // ── flight ──────────────────────────────────────────────────────────────

    @Override
    protected BodyRotationControl createBodyControl() {
        // The body always faces the current yaw instead of trailing the head.
        return new BodyRotationControl(this) {
            @Override
            public void clientTick() {
                // Replaces the vanilla body rotation. With yBodyRot pinned to the yaw,
                // modelToWorld and the wing hitboxes turn by the same angle that faceVelocity
                // sets.
                yBodyRot = getYRot();
            }
        };
    }

    @Override
    public void travel(Vec3 input) {
        // isNoGravity serves as the airborne flag set by setAction. Grounded actions and a dead
        // body fall back to vanilla travel with walking, gravity and friction.
        if (this.isNoGravity() && this.isAlive()) {
            // The goal steered deltaMovement; this applies it with no gravity and no friction.
            this.move(MoverType.SELF, this.getDeltaMovement());
        } else {
            super.travel(input);
        }
    }

    /**
     * Steer toward a world point: blend deltaMovement toward a desired velocity of the
     * given speed by the agility factor, then orient to the velocity.
     */
    void steerTowards(Vec3 point, double speed, double agility, float maxTurn) {
        // Example: at rest, aiming at a point 10 blocks along +X with speed 1 and agility 0.25
        // gives v = (0.25, 0, 0); the next call gives 0.4375. The velocity closes a quarter of the
        // gap per call.
        Vec3 to = point.subtract(this.position());
        // Within 0.01 blocks (length squared below 1.0e-4) the target velocity is zero, so the
        // bird eases to a stop instead of normalising an almost-zero vector.
        Vec3 desired = to.lengthSqr() < 1.0e-4 ? Vec3.ZERO : to.normalize().scale(speed);
        Vec3 v = this.getDeltaMovement().add(desired.subtract(this.getDeltaMovement()).scale(agility));
        this.setDeltaMovement(v);
        faceVelocity(v, maxTurn);
    }

    /**
     * Yaw and pitch toward a velocity. Vanilla Y rotation faces world -Z at yaw 0 while
     * atan2 measures from +X, hence the 90° shift. Yaw turns by at most maxYawStep per
     * call; body and head follow it.
     */
    void faceVelocity(Vec3 v, float maxYawStep) {
        double horizontal = v.horizontalDistance();
        // Below 0.02 blocks per tick of horizontal speed the yaw is left alone, so near-vertical
        // motion does not spin the bird.
        if (horizontal > 0.02) {
            // Radians to degrees, minus 90. Example: v = (1, 0, 0) gives atan2(0, 1) = 0 and a yaw
            // of -90, which faces +X in vanilla rotation.
            float targetYaw = (float) (Mth.atan2(v.z, v.x) * 57.2957763671875) - 90.0F;
            float turned = Mth.approachDegrees(this.getYRot(), targetYaw, maxYawStep);
            this.setYRot(turned);
            this.yBodyRot = turned;
            this.yHeadRot = turned;
        }
        // Positive pitch means nose down, so a falling velocity gives a positive target. The 0.05
        // floor on the horizontal part keeps straight-down motion finite: v = (0, -1, 0) gives
        // about 87 degrees.
        float targetPitch = (float) -(Mth.atan2(v.y, Math.max(horizontal, 0.05)) * 57.2957763671875);
        // The target is clamped to -45..70 and approached by at most 6 degrees per call, so the
        // 87-degree dive above settles at 70 over a few ticks.
        this.setXRot(Mth.approach(this.getXRot(), Mth.clamp(targetPitch, -45.0F, 70.0F), 6.0F));
    }

    /**
     * Model space (px) to world, rotating by the body yaw. Model x is mirrored to match
     * the render flip.
     */
    public Vec3 modelToWorld(double mx, double my, double mz) {
        // Model units are pixels, 16 to a block, and x is negated to match the mirrored render.
        double gx = -mx / 16.0, gy = my / 16.0, gz = mz / 16.0;
        // Rotate by the render angle (180 - yBodyRot).
        double y = Math.toRadians(180.0 - this.yBodyRot);
        double cos = Math.cos(y), sin = Math.sin(y);
        // Example: with yBodyRot 0 the angle is 180, so cos is -1 and sin is 0. Model point (16,
        // 0, 0) then lands one block along +X from the entity, and (0, 0, 16) lands one block
        // along -Z.
        return new Vec3(this.getX() + gx * cos + gz * sin, this.getY() + gy,
                this.getZ() - gx * sin + gz * cos);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Runs before the client early-return, so both sides place the hitboxes the same way every
        // tick.
        updateParts();

        if (this.level().isClientSide()) {
            // Bank into turns while flying, level out on the ground.
            this.bankO = this.bank;
            // Example: a 3-degree yaw change in one tick targets 21 degrees of bank, and bank
            // closes 12% of the gap per tick. Turns of about 5.7 degrees or more per tick hit the
            // 40-degree clamp.
            float turn = Mth.wrapDegrees(this.getYRot() - this.yRotO);
            float target = isFlying() ? Mth.clamp(turn * 7.0F, -40.0F, 40.0F) : 0.0F;
            this.bank += (target - this.bank) * 0.12F;

            // One flap sound every 18 ticks, on ticks where tickCount % 18 is 4, and only while
            // flapping in the air.
            if (isFlapping() && isFlying() && this.tickCount % 18 == 4) {
                this.level().playLocalSound(this.getX(), this.getY(), this.getZ(),
                        Condor.FLAP.get(), this.getSoundSource(), 1.6F, 0.9F + this.random.nextFloat() * 0.15F, false);
            }
            return;
        }

        // ── Server-only: wing cooldowns and wing-hit recovery ──────
        for (int i = 0; i < 2; i++) {
            if (this.wingCooldown[i] > 0) {
                this.wingCooldown[i]--;
            }
        }
        // Healing pauses while stunned or crashed. The counter keeps its value and carries on from
        // it afterwards.
        if (getWingHits() > 0 && getAction() != Action.STUNNED && getAction() != Action.CRASH) {
            // One hit heals per 140 quiet ticks, so a full 6-hit count needs 840 ticks with no new
            // wing hit; registerWingHit resets the counter to zero.
            if (++this.wingRecover >= WING_RECOVER_TICKS) {
                this.wingRecover = 0;
                this.entityData.set(DATA_WING_HITS, getWingHits() - 1);
            }
        }
    }

    /** Move the four hitboxes to this tick's wing positions (server + client, so they render and collide in sync). */
    private void updateParts() {
        WingRig.Pose pose = wingPose();
        for (CondorPart part : this.parts) {
            // Only the first three values are used, as model x, y and z. Side 1 negates x, so one
            // hitbox table serves both wings.
            double[] h = WingRig.hitbox(pose, part.outer);
            Vec3 p = modelToWorld(part.side == 0 ? h[0] : -h[0], h[1], h[2]);
            Vec3 old = part.position();
            part.setPos(p.x, p.y, p.z);
            // Keep the previous position so the parts interpolate even though they're re-placed, not moved by travel().
            part.xo = part.xOld = old.x;
            part.yo = part.yOld = old.y;
            part.zo = part.zOld = old.z;
        }
    }

    CondorPart[] wingParts() {
        return this.parts;
    }

    // ── multi-part ──────────────────────────────────────────────────────────

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return this.parts;
    }

    @Override
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        super.recreateFromPacket(packet);
        // Map client part ids to body-id+1..+4 so clients can find each wing hitbox by id.
        for (int i = 0; i < this.parts.length; i++) {
            // Example: a body with id 100 gets wing parts 101, 102, 103 and 104, in array order.
            this.parts[i].setId(packet.getId() + i + 1);
        }
    }

    // ── damage / stagger ────────────────────────────────────────────────────

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Read before anything else so both the immunity check and the half-health hold use the
        // same answer.
        boolean bypasses = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        Action action = getAction();
        // Immune while screeching or dying, except to sources that bypass invulnerability
        // so /kill always lands.
        if (!bypasses && (action == Action.SCREECH || action == Action.DYING)) {
            return false;
        }
        // Damage doubles while stunned: a 10-point hit lands as 20, before armour.
        if (action == Action.STUNNED) {
            amount *= 2.0F;
        }

        // In phase one damage cannot take health below half, except from sources that
        // bypass invulnerability.
        this.holdAtHalf = getPhase() < 2 && !bypasses;
        // holdAtHalf is set only around the super call, so the health update it makes passes
        // through the clamp in setHealth. Example: at 210 of 400 health, a 30-point hit would
        // leave 180 but is held at 200.
        boolean hurt = super.hurtServer(level, source, amount);
        this.holdAtHalf = false;

        // Uses the action captured before the hit, so a hit that changes the action is still
        // counted by what was happening when it landed.
        if (hurt && this.isAlive()) {
            if (action == Action.SNATCH && source.getEntity() != null) {
                this.escapeHits++; // hits caused by an entity count; environment hits don't
            }
            // Reaching exactly half counts. After the 200 of 400 example the flag is raised, and
            // it is raised again on each later hit until phase two begins.
            if (getPhase() < 2 && getHealth() <= getMaxHealth() * 0.5F) {
                this.phaseShiftPending = true;
            }
            feathers(level, this.position().add(0, 1.0, 0), 4, 0.15);
        }
        return hurt;
    }

    /**
     * A hit on a wing hitbox. Each wing has its own cooldown. Unless the bird is already
     * stunned or crashed, the hit registers a wing hit. A projectile hit while in
     * {@link Action#NONE} asks the goal for a dodge. Part of the damage is passed on to
     * {@link #hurtServer}.
     */
    boolean hurtFromWing(ServerLevel level, CondorPart part, DamageSource rawSource, float amount) {
        Action action = getAction();
        // Same screech and dying immunity as hurtServer, checked first so a blocked hit does not
        // start the wing cooldown.
        if (!rawSource.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && (action == Action.SCREECH || action == Action.DYING)) {
            return false;
        }
        // A wing registers at most one hit every 8 ticks; the other wing keeps its own cooldown. A
        // refused hit returns false and deals no damage at all.
        if (this.wingCooldown[part.side] > 0) {
            return false; // this wing was just hit
        }
        this.wingCooldown[part.side] = WING_HIT_COOLDOWN;

        Vec3 p = part.position().add(0, 0.4, 0);
        feathers(level, p, 10, 0.2);

        // When already stunned or crashed the count is left alone, but the feathers and the damage
        // still happen.
        if (action != Action.STUNNED && action != Action.CRASH) {
            registerWingHit(level, p);
        }

        // Only projectile hits on a wing, while the action is NONE, raise the dodge flag.
        if (action == Action.NONE && rawSource.getDirectEntity() instanceof Projectile) {
            this.dodgePending = true;
        }

        // The body takes 70% of the hit: 10 becomes 7, or 14 while stunned. This returns true even
        // when hurtServer refuses the damage.
        hurtServer(level, rawSource, amount * WING_TRANSFER);
        return true;
    }

    /** Add one wing hit and queue a crash once the threshold is reached while flying.
     *  {@code at} places the wing sound. */
    void registerWingHit(ServerLevel level, Vec3 at) {
        this.wingRecover = 0; // any wing hit restarts the recovery clock
        // Example in phase one: at 5 hits the next makes min(6, 6) = 6; further hits stay at 6
        // until recovery lowers the count.
        int hits = Math.min(wingHitsToCrash(), getWingHits() + 1);
        this.entityData.set(DATA_WING_HITS, hits);
        // Pitch rises with the count: 1.25 at one hit, 1.5 at six.
        level.playSound(null, at.x, at.y, at.z, Condor.HURT.get(), this.getSoundSource(), 1.2F, 1.2F + hits * 0.05F);

        // A full count on a grounded bird raises no crash; the hits stay stored until they heal or
        // resetWingHits runs.
        if (hits >= wingHitsToCrash() && this.isFlying()) {
            this.crashPending = true;
        }
    }

    @Override
    public void setHealth(float health) {
        // Floors the value at half of max health, for example 200 of 400.
        if (this.holdAtHalf) {
            health = Math.max(health, getMaxHealth() * 0.5F);
        }
        super.setHealth(health);
    }

    // No fall damage, no suffocation in walls, no damage from flying into walls.
    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // Wall suffocation and flying into a wall are matched by their message ids; fall damage is
        // matched by tag.
        if (source.is(DamageTypeTags.IS_FALL) || source.getMsgId().equals("inWall")
                || source.getMsgId().equals("flyIntoWall")) {
            return true;
        }
        return super.isInvulnerableTo(level, source);
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        // Skip LivingEntity's fall bookkeeping entirely.
    }

    // ── phase 2 ─────────────────────────────────────────────────────────────

    /** Opens phase two, feathers fly. */
    void enterPhaseTwo(ServerLevel level) {
        // Phase goes to 2 first, so wingHitsToCrash returns 7 and hurtServer stops holding health
        // at half from this point on.
        this.entityData.set(DATA_PHASE, 2);
        applyPhaseTwo();
        feathers(level, this.position().add(0, 1.0, 0), 50, 0.5);
    }

    /** Phase two's speed modifier is transient, so it is reapplied when loading. */
    private void applyPhaseTwo() {
        AttributeInstance speed = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            // Adds 20% of the base speed: 0.25 base becomes 0.30.
            speed.addOrUpdateTransientModifier(new AttributeModifier(PHASE_TWO_SPEED, 0.2, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        this.bossEvent.setColor(BossEvent.BossBarColor.PINK);
    }

    void feathers(ServerLevel level, Vec3 at, int count, double spread) {
        // The horizontal spread is twice the vertical one; for example 0.5 gives 1.0 across and
        // 0.5 up and down.
        level.sendParticles(Condor.FEATHER.get(), at.x, at.y, at.z, count, spread * 2.0, spread, spread * 2.0, 0.08);
    }

    // ── death ───────────────────────────────────────────────────────────────

    @Override
    public void die(DamageSource source) {
        // After the vanilla death handling, the server switches to DYING. That turns gravity back
        // on, makes hurtServer and hurtFromWing refuse damage that does not bypass
        // invulnerability, and selects the death animation and sprawled wings.
        super.die(source);
        if (this.level() instanceof ServerLevel level) {
            setAction(Action.DYING);
            setFlapping(false);
            this.bossEvent.setProgress(0.0F);
            feathers(level, this.position().add(0, 1.0, 0), 40, 0.5);
        }
    }

    @Override
    protected void tickDeath() {
        this.deathTime++;
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }

        // Airborne for at most 60 ticks of dying. Each tick spirals a step and adds more downward
        // speed.
        if (!this.onGround() && this.deathTime < 60) {
            // Spiral down while still airborne, for up to 60 ticks.
            double t = this.deathTime * 0.25;
            // The horizontal speed traces a circle of speed 0.25 with t stepping 0.25 rad per
            // tick. The vertical speed drops by 0.04 per tick down to -0.9, so the cap is reached
            // after about 23 ticks from rest.
            this.setDeltaMovement(Math.cos(t) * 0.25, Math.max(this.getDeltaMovement().y - 0.04, -0.9),
                    Math.sin(t) * 0.25);
            this.move(MoverType.SELF, this.getDeltaMovement());
            this.setYRot(this.getYRot() + 9.0F);
            this.yBodyRot = this.getYRot();
            if (this.deathTime % 3 == 0) {
                feathers(level, this.position().add(0, 1.0, 0), 3, 0.4);
            }
        } else if (this.deathTime < 60) {
            // Landing: skip ahead to tick 60 with a thud, feathers and dust.
            this.deathTime = 60;
            // Because deathTime jumps to 60, this landing branch runs once at most.
            level.playSound(null, this.getX(), this.getY(), this.getZ(), Condor.THUD.get(),
                    this.getSoundSource(), 3.0F, 0.7F);
            feathers(level, this.position().add(0, 0.5, 0), 60, 0.8);
            level.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() + 0.2, this.getZ(),
                    20, 1.5, 0.1, 1.5, 0.05);
        }

        // Light feather drifts on ticks 70, 80, 90 and 100.
        if (this.deathTime > 60 && this.deathTime % 10 == 0) {
            feathers(level, this.position().add(0, 0.6, 0), 4, 0.8); // ground-level feather idle
        }

        // The isRemoved guard stops the event and removal from repeating if tickDeath runs again
        // on the same tick count.
        if (this.deathTime >= DEATH_TICKS && !this.isRemoved()) {
            level.broadcastEntityEvent(this, (byte) 60);
            this.remove(RemovalReason.KILLED);
        }
    }

    @Override
    protected int getBaseExperienceReward(ServerLevel level) {
        // Experience for the kill comes from this value.
        return 180;
    }

    // ── boss bar ────────────────────────────────────────────────────────────

    private Component barName() {
        return Component.translatable(BAR_KEY, this.getDisplayName());
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // The bar fraction is current over max health, for example 300 / 400 = 0.75. die sets it
        // to 0 directly.
        this.bossEvent.setProgress(this.getHealth() / this.getMaxHealth());
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // bossEvent is null until the constructor assigns it, and this guard covers any call that
        // comes earlier.
        if (this.bossEvent != null) {
            this.bossEvent.setName(barName());
        }
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Bar visibility follows entity tracking, so players see it only while their client tracks
        // the condor.
        this.bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossEvent.removePlayer(player);
    }

    @Override
    public boolean removeWhenFarAway(double distanceSqr) {
        // Never despawns for being far from players.
        return false;
    }

    // ── misc ────────────────────────────────────────────────────────────────

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Poison and wither effects are refused; every other effect goes through the vanilla
        // rules.
        if (effect.is(MobEffects.POISON) || effect.is(MobEffects.WITHER)) {
            return false;
        }
        return super.canBeAffected(effect);
    }

    @Override
    protected boolean canRide(Entity vehicle) {
        // The condor never mounts another entity.
        return false;
    }

    @Override
    public boolean canUsePortal(boolean allowPassengers) {
        // Portals never move the condor.
        return false;
    }

    @Override
    public boolean onClimbable() {
        // Ladders and vines never count as climbable for it.
        return false;
    }

    // ── sound ───────────────────────────────────────────────────────────────

    @Override
    public int getAmbientSoundInterval() {
        // The hiss plays on vanilla's random ambient chance, tuned by this 200-tick interval.
        return 200;
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return Condor.HISS.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return Condor.HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return Condor.DEATH.get();
    }

    @Override
    protected float getSoundVolume() {
        // Hurt, death and ambient sounds all play at 2.5 volume.
        return 2.5F;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Pitch-jittered step sound.
        this.playSound(Condor.STEP.get(), 1.0F, 0.9F + this.random.nextFloat() * 0.2F);
    }

    // ── data ────────────────────────────────────────────────────────────────

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only the phase is stored. The action, pending flags, cooldowns and escapeHits all return
        // to their defaults on load, so the condor reloads in NONE.
        output.putInt("Phase", getPhase());
        // Wing hits are not saved.
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // The action is not saved, so gravity is matched to the current action again.
        this.setNoGravity(!getAction().grounded());
        // A save without the key loads as phase 1.
        this.entityData.set(DATA_PHASE, input.getIntOr("Phase", 1));
        // The phase-two speed modifier is transient, so it is added again here; the bar also turns
        // pink again.
        if (getPhase() >= 2) {
            applyPhaseTwo();
        } else if (getHealth() <= getMaxHealth() * 0.5F) {
            // Saved at half health before the phase shift ran: queue it again.
            this.phaseShiftPending = true;
        }
        // The bar was named in the constructor before the custom name loaded, so it is renamed
        // here.
        if (this.hasCustomName()) {
            this.bossEvent.setName(barName());
        }
    }
}
