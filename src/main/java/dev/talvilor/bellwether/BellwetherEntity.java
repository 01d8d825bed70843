/*
 * Runs a two-phase boss monster: server ticks refresh the boss bar and grow expanding ground
 * shockwaves, and the package-private methods (setAction, enterPhaseTwo, playToll, spawnShockwave,
 * releaseMoth, phaseShiftPending) are what other classes in the package, such as the fight goal
 * added in registerGoals, can drive. The current action, phase and horn stage live in synced
 * entity data, so the client's animation controllers and particles read exactly what the server
 * writes. Every hit passes through hurtServer, which scales bell and stun hits, pins phase-one
 * health at half through the holdAtHalf flag that setHealth reads, and then breaks horns to match
 * the health left. A model-to-world transform places the head hitbox, bell and horns from the body
 * yaw. Death swaps the vanilla fall for a timed sequence that ends in removal at DEATH_TICKS.
 */
package dev.talvilor.bellwether;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;

import dev.talvilor.TalviLor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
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
 * The Bellwether boss: a GeckoLib monster with a head hitbox part, a boss bar, two phases,
 * breaking horns, spreading shockwaves and soul moths released from its bell.
 */
public class BellwetherEntity extends Monster implements GeoEntity {
    /**
     * The constant order is the wire format: setAction syncs the ordinal and byId maps it back, so
     * reordering or inserting constants changes what clients play for a given number.
     */
    public enum Action {
        NONE, GORE, CHARGE_WINDUP, CHARGE, STUNNED, TOLL, MOTHS, PHASE_SHIFT, DYING;

        /**
         * Any id outside the enum's range falls back to NONE instead of throwing. With nine
         * constants, 9 or -1 both give NONE.
         */
        static Action byId(int id) {
            Action[] values = values();
            return id >= 0 && id < values.length ? values[id] : NONE;
        }
    }

    /**
     * Holds an Action ordinal. It is never written to save data, so a reloaded boss starts at its
     * default of 0, which is NONE.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION =
            SynchedEntityData.defineId(BellwetherEntity.class, EntityDataSerializers.INT);
    /**
     * Starts at 1. Reading code treats anything at or above 2 as phase two.
     */
    private static final EntityDataAccessor<Integer> DATA_PHASE =
            SynchedEntityData.defineId(BellwetherEntity.class, EntityDataSerializers.INT);

    /** How many horn breaks have happened so far. */
    private static final EntityDataAccessor<Integer> DATA_HORN_DAMAGE =
            SynchedEntityData.defineId(BellwetherEntity.class, EntityDataSerializers.INT);

    /**
     * Translation key for the bar title. barName passes the display name as its single argument.
     */
    public static final String BAR_KEY = "boss.forsaken_bosses.bellwether";
    /** The shockwave's front speed, blocks per tick. */
    public static final float SHOCKWAVE_SPEED = 0.55f;
    /** Health fractions at or below which each further horn break happens. */
    private static final float[] HORN_THRESHOLDS = {0.85f, 0.7f, 0.5f, 0.3f, 0.15f};

    /**
     * Fixed id for the phase-two speed modifier. Reusing the same id lets
     * addOrUpdateTransientModifier replace the modifier instead of stacking a second one.
     */
    private static final Identifier PHASE_TWO_SPEED = TalviLor.id("phase_two_speed");

    /** Ticks the death sequence plays before the entity is removed. */
    public static final int DEATH_TICKS = 100;
    /** Death-sequence ticks at which the bell lands and the final toll sounds. */
    private static final int BELL_LAND_TICK = 61;
    /**
     * Five ticks after BELL_LAND_TICK, so the landing thud and the final toll are heard as
     * separate sounds.
     */
    private static final int FINAL_TOLL_TICK = 66;
    public static final int GLOW_OUT_TICK = 72;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.bellwether.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.bellwether.walk");
    private static final RawAnimation GORE = RawAnimation.begin().thenPlay("animation.bellwether.gore");
    private static final RawAnimation CHARGE_WINDUP = RawAnimation.begin().thenPlayAndHold("animation.bellwether.charge_windup");
    private static final RawAnimation CHARGE = RawAnimation.begin().thenLoop("animation.bellwether.charge");
    private static final RawAnimation STUNNED = RawAnimation.begin().thenLoop("animation.bellwether.stunned");
    private static final RawAnimation TOLL = RawAnimation.begin().thenPlay("animation.bellwether.toll");
    private static final RawAnimation MOTHS = RawAnimation.begin().thenPlay("animation.bellwether.moths");
    private static final RawAnimation PHASE_SHIFT = RawAnimation.begin().thenPlay("animation.bellwether.phase_shift");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.bellwether.death");
    private static final RawAnimation PHASE_TWO_OVERLAY = RawAnimation.begin().thenLoop("animation.bellwether.phase2_overlay");

    /**
     * GeckoLib per-entity animation state. It is returned as-is by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Created in the constructor and shown to players as they start or stop tracking the boss.
     * Progress is pushed each server AI tick and zeroed on death.
     */
    private final ServerBossEvent bossEvent;
    /** The head hitbox, the only part. */
    private final BellwetherPart headPart;
    /**
     * Array handed to getParts. Its index order also fixes the client ids assigned in
     * recreateFromPacket.
     */
    private final BellwetherPart[] parts;
    /** Active shockwaves, ticked server-side. */
    private final List<Shockwave> shockwaves = new ArrayList<>();

    /** True while a hit must not drop health below half. See setHealth(). */
    private boolean holdAtHalf;
    /** Set once phase one reaches half health and the phase shift is still to come. */
    boolean phaseShiftPending;

    /**
     * The head part is 2.6 wide and 1.9 tall. The bar gets a random UUID from the entity's own
     * random, is blue with a continuous progress overlay, and darkens the sky for viewers.
     */
    public BellwetherEntity(EntityType<? extends BellwetherEntity> type, Level level) {
        super(type, level);
        this.headPart = new BellwetherPart(this, 2.6f, 1.9f);
        this.parts = new BellwetherPart[] {headPart};
        this.bossEvent = new ServerBossEvent(
                Mth.createInsecureUUID(this.random), barName(), BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.PROGRESS);
        this.bossEvent.setDarkenScreen(true);
    }

    /**
     * Base stats for the entity type: 400 health, and a knockback resistance of 1.0, which cancels
     * ordinary knockback entirely.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 400.0)
                .add(Attributes.MOVEMENT_SPEED, 0.26)
                .add(Attributes.ATTACK_DAMAGE, 12.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.5)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.ARMOR_TOUGHNESS, 4.0)
                .add(Attributes.STEP_HEIGHT, 1.5);
    }

    /**
     * Lower numbers win. Floating in water at 0 outranks the fight goal at 1, and strolling and
     * looking around only run when neither of those claims the entity. Targeting prefers whoever
     * hurt it, then the nearest visible player.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new BellwetherFightGoal(this));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.6));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 16.0f));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * Registers the three synced values with their defaults: action 0 (NONE), phase 1, and no horn
     * breaks.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ACTION, 0);
        builder.define(DATA_PHASE, 1);
        builder.define(DATA_HORN_DAMAGE, 0);
    }

    /**
     * Read on both sides. The client uses it to pick animations, and the server uses it to gate
     * damage.
     */
    public Action getAction() {
        return Action.byId(this.entityData.get(DATA_ACTION));
    }

    /**
     * Package-private. Outside this file only classes in the same package can change the action.
     * Inside it, only die() sets DYING.
     */
    void setAction(Action action) {
        this.entityData.set(DATA_ACTION, action.ordinal());
    }

    public int getPhase() {
        return this.entityData.get(DATA_PHASE);
    }

    /** How many horn breaks have happened so far. */
    public int getHornDamage() {
        return this.entityData.get(DATA_HORN_DAMAGE);
    }

    /**
     * The main controller blends between clips over 5 ticks. The phase controller layers its clip
     * additively on top, with a 10-tick blend, so the phase-two overlay never replaces the action
     * animation.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("main", 5, this::mainAnimation));
        controllers.add(new AnimationController<>("phase", 10, this::phaseAnimation).additiveAnimations());
    }

    /**
     * One clip per action. Only NONE looks at movement, choosing the walk loop while moving and
     * the idle loop otherwise.
     */
    private PlayState mainAnimation(AnimationTest<BellwetherEntity> test) {
        return switch (getAction()) {
            case NONE -> test.setAndContinue(test.isMoving() ? WALK : IDLE);
            case GORE -> test.setAndContinue(GORE);
            case CHARGE_WINDUP -> test.setAndContinue(CHARGE_WINDUP);
            case CHARGE -> test.setAndContinue(CHARGE);
            case STUNNED -> test.setAndContinue(STUNNED);
            case TOLL -> test.setAndContinue(TOLL);
            case MOTHS -> test.setAndContinue(MOTHS);
            case PHASE_SHIFT -> test.setAndContinue(PHASE_SHIFT);
            case DYING -> test.setAndContinue(DEATH);
        };
    }

    /**
     * Stopping the controller when dying lets the death clip play without the phase-two overlay
     * added on top.
     */
    private PlayState phaseAnimation(AnimationTest<BellwetherEntity> test) {
        if (getPhase() >= 2 && getAction() != Action.DYING) {
            return test.setAndContinue(PHASE_TWO_OVERLAY);
        }
        return PlayState.STOP;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    // --- model <-> world ------------------------------------------------------------------

    /** Model-space (px) to world position, rotated by the body yaw. */
    public Vec3 modelToWorld(double mx, double my, double mz) {
        // Converts model pixels to blocks (16 px per block) and flips x to match the world axis.
        // For example, mx=-17 becomes gx=1.0625.
        double gx = -mx / 16.0;
        double gy = my / 16.0;
        double gz = mz / 16.0;
        // Rotating by 180 minus the body yaw maps model forward onto facing. At yBodyRot=180,
        // theta is 0, cos is 1 and sin is 0, so bellCenter becomes (x, y+2.25, z+0.125) with no
        // rotation at all.
        double theta = Math.toRadians(180.0 - this.yBodyRot);
        double cos = Math.cos(theta);
        double sin = Math.sin(theta);
        return new Vec3(
                this.getX() + gx * cos + gz * sin,
                this.getY() + gy,
                this.getZ() - gx * sin + gz * cos);
    }

    /** World position of the bell's center. */
    public Vec3 bellCenter() {
        // 36 px up and 2 px along model z, which is 2.25 blocks above the feet. The same point
        // anchors tolls, bell particles, moth spawns and the bell hitbox.
        return modelToWorld(0, 36, 2);
    }

    /** World position of the right or left horn. */
    Vec3 hornPosition(boolean right) {
        // Mirror points 17 px either side of the centre line, 33 px up and 42 px along negative
        // model z. Passing true selects the model's -17 side.
        return modelToWorld(right ? -17 : 17, 33, -42);
    }

    /**
     * A 1.0 x 1.2 x 1.0 box centred on the bell. It is axis-aligned, so it does not turn with the
     * body yaw.
     */
    private AABB bellBox() {
        Vec3 c = bellCenter();
        return new AABB(c.x - 0.5, c.y - 0.6, c.z - 0.5, c.x + 0.5, c.y + 0.6, c.z + 0.5);
    }

    // --- parts ----------------------------------------------------------------------------

    @Override
    public void aiStep() {
        // Parts are repositioned after the superclass movement step, so the head hitbox tracks
        // this tick's final position rather than lagging a tick behind.
        super.aiStep();
        updateParts();
        // Client-only phase-two flavour: on average one soul particle every five ticks, drifting
        // up from a spot within ±0.3 horizontally and ±0.4 vertically of the bell.
        if (this.level().isClientSide() && getPhase() >= 2 && isAlive() && this.random.nextInt(5) == 0) {
            Vec3 bell = bellCenter();
            this.level().addParticle(ParticleTypes.SOUL,
                    bell.x + (this.random.nextDouble() - 0.5) * 0.6,
                    bell.y + (this.random.nextDouble() - 0.5) * 0.8,
                    bell.z + (this.random.nextDouble() - 0.5) * 0.6,
                    0.0, 0.02, 0.0);
        }
    }

    /**
     * Runs on both sides every aiStep, since the hitbox must match for client picking and for
     * server damage alike.
     */
    private void updateParts() {
        // the part's position is its bottom, so lower it by half its height to center it on the head;
        // the old position is kept for interpolation
        Vec3 head = modelToWorld(0, 33, -46);
        // The position must be captured before setPos. Without resetting xo and xOld afterward,
        // rendering would interpolate from a stale spot and the head would visibly jump.
        Vec3 old = this.headPart.position();
        this.headPart.setPos(head.x, head.y - this.headPart.getBbHeight() / 2.0, head.z);
        this.headPart.xo = old.x;
        this.headPart.yo = old.y;
        this.headPart.zo = old.z;
        this.headPart.xOld = old.x;
        this.headPart.yOld = old.y;
        this.headPart.zOld = old.z;
    }

    // --- server AI ------------------------------------------------------------------------

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Recomputed every server AI tick from current health. For example, 300 of 400 health
        // shows the bar at 0.75.
        this.bossEvent.setProgress(getHealth() / getMaxHealth());
        // Shockwaves advance only inside server AI ticks. They live in a plain list that is never
        // synced; clients see them only through the particles sent.
        tickShockwaves(level);
    }

    /** In phase one a hit can't take health below half; reaching half flags the phase shift. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Damage tagged as bypassing invulnerability, such as the kill command, skips the immunity
        // windows, the multipliers and the half-health hold.
        boolean bypass = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        // immune while shifting phase or dying
        if (!bypass && (getAction() == Action.PHASE_SHIFT || getAction() == Action.DYING)) {
            return false;
        }
        // The stun and bell multipliers stack. A 10-damage hit on the bell while stunned becomes
        // 10 × 1.5 × 1.5 = 22.5 before armour.
        if (getAction() == Action.STUNNED)
            damage *= 1.5F;
        boolean bellHit = !bypass && hitsBell(source);
        if (bellHit)
            damage *= 1.5F;
        // The flag only matters during super.hurtServer, where the superclass ends up calling
        // setHealth. It is cleared right after, so later heals or commands are not clamped.
        this.holdAtHalf = getPhase() < 2 && !bypass;
        // Example in phase one at 400 max: health 210 and a 30-damage hit would leave 180, but
        // setHealth raises it to 200. The check below then sees 200 <= 200 and flags the shift.
        boolean hurt = super.hurtServer(level, source, damage);
        this.holdAtHalf = false;
        // The isAlive check keeps a killing blow from playing bell effects, flagging the shift or
        // breaking horns on an entity that is already dying.
        if (hurt && this.isAlive()) {
            if (bellHit) {
                Vec3 bell = bellCenter();
                level.playSound(null, bell.x, bell.y, bell.z,
                        Bellwether.BELL_HIT.get(), getSoundSource(), 1.6F, 0.8F + this.random.nextFloat() * 0.2F);
                level.sendParticles(ParticleTypes.SOUL, bell.x, bell.y, bell.z, 6, 0.3, 0.3, 0.3, 0.04);
            }
            // Only raises the flag and never clears it. Starting phase two stays with whatever
            // code reads phaseShiftPending and calls enterPhaseTwo.
            if (getPhase() < 2 && getHealth() <= getMaxHealth() * 0.5F) {
                this.phaseShiftPending = true;
            }
            updateHornDamage(level);
        }
        return hurt;
    }

    /**
     * Whether the hit struck the bell: projectiles by their position, living attackers by
     * their line of sight through the bell's box.
     */
    private boolean hitsBell(DamageSource source) {
        // Damage with no direct entity, such as fire or explosions without a source entity, can
        // never count as a bell hit.
        Entity direct = source.getDirectEntity();
        if (direct == null) {
            return false;
        }
        AABB bell = bellBox();
        if (direct instanceof Projectile) {
            // A projectile counts if its position at hurt time lies in the bell box grown by 0.6
            // on every side, which is 2.2 × 2.4 × 2.2 blocks around the bell.
            return bell.inflate(0.6).contains(direct.position());
        }
        if (direct instanceof LivingEntity attacker) {
            Vec3 eye = attacker.getEyePosition();
            // Melee counts when the attacker's 7-block view ray, from the eyes, crosses the bell
            // box grown by 0.2. What matters is where they look, not where they stand.
            return bell.inflate(0.2).clip(eye, eye.add(attacker.getViewVector(1.0f).scale(7.0))).isPresent();
        }
        return false;
    }

    /** While holdAtHalf is set, health is kept at half or above. */
    @Override
    public void setHealth(float health) {
        // Only raises the value, so heals and hits that stay above half pass through unchanged. At
        // 400 max health, any value under 200 becomes 200.
        if (this.holdAtHalf) {
            health = Math.max(health, getMaxHealth() * 0.5F);
        }
        super.setHealth(health);
    }

    /** Immune to fall and in-wall damage. */
    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // Suffocation is matched by its message id "inWall" rather than by a damage tag.
        if (source.is(DamageTypeTags.IS_FALL) || source.getMsgId().equals("inWall")) {
            return true;
        }
        return super.isInvulnerableTo(level, source);
    }

    /**
     * Breaks horns until their count matches the passed HORN_THRESHOLDS: at most two in
     * phase one, at least three in phase two.
     */
    private void updateHornDamage(ServerLevel level) {
        // Counts how many thresholds the current fraction has reached. At 0.6 health, 0.85 and 0.7
        // are passed, giving stage 2. At 0.1, all five are passed, giving 5.
        float fraction = getHealth() / getMaxHealth();
        int stage = 0;
        for (float threshold : HORN_THRESHOLDS) {
            if (fraction <= threshold)
                stage++;
        }
        // Phase one caps at two breaks even at 0.45 health, where the count would be 3. Phase two
        // lifts the stage to at least 3 even at full health.
        stage = (getPhase() < 2) ? Math.min(stage, 2) : Math.max(stage, 3);
        // Breaks one stage at a time, so a large hit that skips several thresholds still plays
        // every intermediate break. Horn damage never goes down here.
        while (getHornDamage() < stage) {
            breakHorn(level, getHornDamage() + 1);
        }
    }

    /** Sets the horn break stage and plays its bone chips and sound. */
    private void breakHorn(ServerLevel level, int stage) {
        // Written before the effects, so clients receive the new stage in the same tick the
        // particles appear.
        this.entityData.set(DATA_HORN_DAMAGE, stage);
        // Stage 3 gets 45 splinters at speed 0.35 and a deeper 0.7 pitch. All other stages get 16
        // splinters at 0.2 and pitch 0.95.
        boolean wholeHorn = stage == 3; // the biggest break
        // Stages 1 to 3 sit on the horn hornPosition(true) returns, and stages 4 and 5 on the
        // opposite one.
        Vec3 p = hornPosition(stage <= 3);
        level.sendParticles(Bellwether.BONE_SPLINTER.get(),
                p.x, p.y, p.z, wholeHorn ? 45 : 16, 0.35, 0.35, 0.35, wholeHorn ? 0.35 : 0.2);
        level.playSound(null, p.x, p.y, p.z,
                Bellwether.HORN_BREAK.get(), getSoundSource(), 2.0F, wholeHorn ? 0.7F : 0.95F);
    }

    // --- phases & the bell -----------------------------------------------------------------

    /**
     * Starts phase two: +20% movement speed, further horn damage, a toll, a burst of souls
     * and a harmless shockwave.
     */
    void enterPhaseTwo(ServerLevel level) {
        // The phase must be set before updateHornDamage, because only phase two raises the horn
        // stage to at least 3. Done the other way round, the phase-one cap would apply.
        this.entityData.set(DATA_PHASE, 2);
        applyPhaseTwoSpeed();
        updateHornDamage(level);
        // Also runs after the phase change, so this toll already uses the cracked sound, at 1.2
        // times normal volume.
        playToll(1.2F);
        Vec3 bell = bellCenter();
        level.sendParticles(ParticleTypes.SOUL, bell.x, bell.y, bell.z, 40, 0.4, 0.4, 0.4, 0.12);
        level.sendParticles(ParticleTypes.SCULK_SOUL, bell.x, bell.y, bell.z, 20, 0.3, 0.3, 0.3, 0.08);
        // Radius 10 with zero damage. Being harmless, it only pushes, and harder than a damaging
        // wave.
        spawnShockwave(level, 10.0, 0.0F, true);
    }

    /**
     * Adds 20% of the base speed: 0.26 × 0.20 = 0.052, for 0.312 in total. The modifier is
     * transient, which is why readAdditionalSaveData applies it again.
     */
    private void applyPhaseTwoSpeed() {
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.addOrUpdateTransientModifier(new AttributeModifier(
                    PHASE_TWO_SPEED, 0.20, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    /**
     * One toll of the bell. The pitch falls with health, and below 80% health a distortion
     * layer is added that grows louder as health drops.
     */
    void playToll(float volumeScale) {
        // Pitch runs from 1.0 at full health down to 0.75 at zero. At half health it is 0.75 +
        // 0.125 = 0.875.
        float health = getHealth() / getMaxHealth();
        float pitch = 0.75F + 0.25F * health;
        Vec3 bell = bellCenter();
        // phase two uses the cracked toll
        SoundEvent toll =
                getPhase() >= 2 ? Bellwether.TOLL_CRACKED.get() : Bellwether.TOLL.get();
        // Passing null as the player sends the sound to everyone in range, including any player
        // who caused the toll.
        level().playSound(null, bell.x, bell.y, bell.z, toll, getSoundSource(), 5.0F * volumeScale, pitch);
        // At 0.5 health the distortion plays at (0.8 − 0.5) × 3.5 = 1.05 times volumeScale with
        // pitch 0.75. It fades to silence as health nears 0.8.
        if (health < 0.8F) {
            level().playSound(null, bell.x, bell.y, bell.z, Bellwether.TOLL_DISTORTION.get(),
                    getSoundSource(), (0.8F - health) * 3.5F * volumeScale, 0.5F + health * 0.5F);
        }
    }

    /**
     * A ring spreading outward along the ground from where it was spawned; each entity at its
     * front is hit at most once.
     */
    private static final class Shockwave {
        /**
         * Centre fixed at spawn time. The wave stays where it started even if the boss moves
         * afterward.
         */
        final double x, y, z;
        final double maxRadius;
        final float damage;
        final boolean harmless;
        /**
         * Entity ids already struck. The ±0.9 hit band is wider than the 0.55 per-tick growth, so
         * without this set the same entity would be hit on several ticks in a row.
         */
        final Set<Integer> hit = new HashSet<>();
        /**
         * Starts at 0 and grows by SHOCKWAVE_SPEED each server AI tick.
         */
        double radius;

        Shockwave(double x, double y, double z, double maxRadius, float damage, boolean harmless) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.maxRadius = maxRadius;
            this.damage = damage;
            this.harmless = harmless;
        }
    }

    /**
     * Starts a shockwave at the boss's feet that grows up to {@code maxRadius}. Harmless ones
     * deal no damage but push harder.
     */
    void spawnShockwave(ServerLevel level, double maxRadius, float damage, boolean harmless) {
        // Captures the boss's feet as the fixed centre. The first tickShockwaves call moves the
        // front out to 0.55.
        this.shockwaves.add(new Shockwave(getX(), getY(), getZ(), maxRadius, damage, harmless));
        level.playSound(null, getX(), getY(), getZ(), Bellwether.SHOCKWAVE.get(),
                getSoundSource(), 3.0F, harmless ? 0.7F : 0.9F);
        // client-drawn ring particles expanding at the shockwave's speed
        int segments = 40;
        // With a count of 0, sendParticles treats the offset arguments as motion values, so each
        // of the 40 ring particles gets a unit direction scaled by SHOCKWAVE_SPEED, with maxRadius
        // carried in the middle slot.
        for (int i = 0; i < segments; i++) {
            double angle = Math.PI * 2 * i / segments;
            level.sendParticles(Bellwether.TOLL_RING.get(), true, true, getX(), getY() + 0.15, getZ(),
                    0, Math.cos(angle) * SHOCKWAVE_SPEED, maxRadius, Math.sin(angle) * SHOCKWAVE_SPEED, 1.0);
        }
    }

    /** Grows every shockwave, draws its front, and hurts and pushes entities at the front. */
    private void tickShockwaves(ServerLevel level) {
        // An explicit Iterator is used so finished waves can be removed mid-loop without a
        // concurrent-modification error.
        Iterator<Shockwave> it = this.shockwaves.iterator();
        while (it.hasNext()) {
            Shockwave w = it.next();
            w.radius += SHOCKWAVE_SPEED;
            // A radius-10 wave is processed at fronts 0.55 through 9.9, then removed on its
            // nineteenth tick, when the radius reaches 10.45.
            if (w.radius > w.maxRadius) {
                it.remove();
                continue;
            }
            // soul-fire particles along the front, every other tick
            if (this.tickCount % 2 == 0) {
                // The particle count grows with circumference. A front at radius 5.5 gets 7
                // randomly placed flames, and one at radius 0.55 gets none.
                int points = (int) (w.radius * 1.3);
                for (int i = 0; i < points; i++) {
                    double angle = this.random.nextDouble() * Math.PI * 2;
                    level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                            w.x + Math.cos(angle) * w.radius, w.y + 0.1, w.z + Math.sin(angle) * w.radius,
                            1, 0.05, 0.02, 0.05, 0.01);
                }
            }
            // A coarse square search around the whole ring, from 1 block below the centre to 3
            // above. The exact front test follows below.
            AABB box = new AABB(w.x - w.radius - 1, w.y - 1, w.z - w.radius - 1,
                    w.x + w.radius + 1, w.y + 3, w.z + w.radius + 1);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                    t -> t != this && t.isAlive())) {
                // Other Bellwether bosses are skipped as well as this one, so several bosses never
                // hurt each other with shockwaves.
                if (e instanceof BellwetherEntity || w.hit.contains(e.getId())) {
                    continue;
                }
                if (e instanceof Player p && (p.isCreative() || p.isSpectator())) {
                    continue;
                }
                double dx = e.getX() - w.x;
                double dz = e.getZ() - w.z;
                double d = Math.sqrt(dx * dx + dz * dz);
                // Keeps only entities within 0.9 blocks of the front horizontally. At radius 5,
                // distances 4.1 to 5.9 count.
                if (Math.abs(d - w.radius) > 0.9) {
                    continue;
                }
                // only entities on or close to the ground are hit
                double height = e.getY() - w.y;
                // Anything more than 1.2 above the centre is missed, and so is anything airborne
                // more than 0.3 above it, so jumping over the wave avoids it.
                if (height > 1.2 || (!e.onGround() && height > 0.3)) {
                    continue;
                }
                // Recorded before damage, so an entity counts as hit even when the wave is
                // harmless or the damage is blocked.
                w.hit.add(e.getId());
                if (!w.harmless) {
                    // Counted as a melee attack by this boss, so kill credit and target
                    // retaliation point back at it.
                    e.hurtServer(level, damageSources().mobAttack(this), w.damage);
                }
                // The 0.001 floor prevents division by zero for an entity exactly on the centre
                // line. Such an entity also needs radius 0.9 or less to be caught.
                double len = Math.max(0.001, d);
                // The horizontal push is a unit vector, scaled by 1.4 for harmless waves and 1.0
                // otherwise, plus a fixed upward 0.55.
                e.push(dx / len * (w.harmless ? 1.4 : 1.0), 0.55, dz / len * (w.harmless ? 1.4 : 1.0));
                // Flags the entity so the changed velocity is sent to its client as well.
                e.syncVelocity = true;
                // A retaliating hit may have killed the boss, and die() has then cleared the list.
                if (!this.isAlive()) {
                    return;
                }
            }
        }
    }

    /**
     * Releases one soul moth from a random side of the bell, owned by this boss and aimed at
     * the given target.
     */
    void releaseMoth(ServerLevel level, @Nullable LivingEntity target) {
        Vec3 bell = bellCenter();
        // A point 16 px to either side of the bell, minus the bell centre, gives a unit vector
        // pointing out of that side. Its vertical part is zero, since both points share the same
        // height.
        Vec3 side = modelToWorld(this.random.nextBoolean() ? 16 : -16, 36, 2)
                .subtract(bell).normalize();
        SoulMoth moth = new SoulMoth(Bellwether.SOUL_MOTH.get(), level);
        moth.setOwner(this);
        moth.setTarget(target);
        // Starts the moth 0.6 blocks out from the bell, offset vertically by −0.18 to +0.42, so
        // releases lean upward.
        moth.setPos(bell.x + side.x * 0.6, bell.y + (this.random.nextDouble() - 0.3) * 0.6, bell.z + side.z * 0.6);
        // Moves outward at 0.35 plus a jitter of up to ±0.075 per horizontal axis, rising at 0.18
        // to 0.33.
        moth.setDeltaMovement(side.x * 0.35 + (this.random.nextDouble() - 0.5) * 0.15,
                0.18 + this.random.nextDouble() * 0.15,
                side.z * 0.35 + (this.random.nextDouble() - 0.5) * 0.15);
        level.addFreshEntity(moth);
    }

    // --- death -----------------------------------------------------------------------------

    @Override
    public void die(DamageSource source) {
        // Server only: clearing the shockwaves stops waves already in flight from striking after
        // death. DYING also makes hurtServer ignore non-bypass damage.
        super.die(source);
        if (!this.level().isClientSide()) {
            setAction(Action.DYING);
            this.bossEvent.setProgress(0.0F);
            this.shockwaves.clear();
        }
    }

    /**
     * The death sequence: four bone rattles, then the bell lands and the final toll sounds;
     * the entity is removed after DEATH_TICKS.
     */
    @Override
    protected void tickDeath() {
        // Replaces the vanilla death tick entirely. deathTime only increments here, and removal
        // waits until DEATH_TICKS rather than the vanilla delay.
        this.deathTime++;
        if (this.level() instanceof ServerLevel level) {
            // Four rattles, each at a random point up to ±15 px across and ±35 px along the body,
            // 10 px up.
            if (this.deathTime == 8 || this.deathTime == 28 || this.deathTime == 36 || this.deathTime == 44) {
                Vec3 p = modelToWorld((this.random.nextDouble() - 0.5) * 30, 10,
                        (this.random.nextDouble() - 0.5) * 70);
                level.playSound(null, p.x, p.y, p.z, Bellwether.RATTLE.get(),
                        getSoundSource(), 1.6F, 0.7F + this.random.nextFloat() * 0.3F);
                level.sendParticles(Bellwether.BONE_SPLINTER.get(), p.x, p.y, p.z, 10, 0.6, 0.2, 0.6, 0.15);
            }
            if (this.deathTime == BELL_LAND_TICK) {
                // Sounds from 2 px above the feet, after the bell has dropped from its normal 36
                // px height.
                Vec3 bell = modelToWorld(0, 2, 2);
                level.playSound(null, bell.x, bell.y, bell.z,
                        Bellwether.BELL_LAND.get(), getSoundSource(), 3.0F, 0.6F);
                level.sendParticles(ParticleTypes.SOUL, bell.x, bell.y + 0.3, bell.z, 12, 0.5, 0.1, 0.5, 0.03);
            }
            if (this.deathTime == FINAL_TOLL_TICK) {
                Vec3 bell = modelToWorld(0, 8, 2);
                level.playSound(null, bell.x, bell.y, bell.z,
                        Bellwether.FINAL_TOLL.get(), getSoundSource(), 6.0F, 0.55F);
                level.sendParticles(ParticleTypes.SOUL, bell.x, bell.y, bell.z, 30, 0.4, 0.4, 0.4, 0.06);
            }
            // The isRemoved check stops the removal from running a second time if tickDeath is
            // called again in the same tick.
            if (this.deathTime >= DEATH_TICKS && !isRemoved()) {
                // Entity event 60 is the one vanilla living entities use to show their death poof
                // particles on clients.
                level.broadcastEntityEvent(this, (byte) 60);
                remove(RemovalReason.KILLED);
            }
        }
    }

    @Override
    protected int getBaseExperienceReward(ServerLevel level) {
        return 150;
    }

    /**
     * Uses the display name, so a custom name or nametag is shown inside the translated bar title.
     */
    private Component barName() {
        return Component.translatable(BAR_KEY, getDisplayName());
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // The null check is needed because the superclass constructor may set a name before
        // bossEvent has been assigned.
        if (this.bossEvent != null) {
            this.bossEvent.setName(barName());
        }
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Ties bar visibility to entity tracking, so players see the bar only while the boss is
        // loaded and in their tracking range.
        this.bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossEvent.removePlayer(player);
    }

    // --- multipart & misc -----------------------------------------------------------------

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    /**
     * Returns the live array, not a copy. Callers see the same head part that updateParts moves.
     */
    @Override
    public PartEntity<?>[] getParts() {
        return this.parts;
    }

    /**
     * The client numbers parts consecutively after the boss's own network id, so the head becomes
     * id + 1 and hits on it map back to the boss.
     */
    @Override
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        super.recreateFromPacket(packet);
        for (int i = 0; i < this.parts.length; i++) {
            this.parts[i].setId(packet.getId() + i + 1);
        }
    }

    /** Never despawns. */
    @Override
    public boolean removeWhenFarAway(double distSqr) {
        // The boss is never removed for distance, whatever the distance.
        return false;
    }

    /** Immune to wither and poison. */
    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Only blocks these two effects. Every other effect falls through to the normal checks.
        if (effect.is(MobEffects.WITHER) || effect.is(MobEffects.POISON)) {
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

    /**
     * Limits how far the head may turn from the body yaw, in degrees.
     */
    @Override
    public int getMaxHeadYRot() {
        return 50;
    }

    // --- sounds ---------------------------------------------------------------------------

    @Override
    public int getAmbientSoundInterval() {
        // A longer interval than the default, so the ambient sound plays less often.
        return 160;
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return Bellwether.AMBIENT.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return Bellwether.HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return Bellwether.DEATH.get();
    }

    /**
     * All sounds that read this volume play at 2.0, which extends how far they carry.
     */
    @Override
    protected float getSoundVolume() {
        return 2.0F;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Plays a low-pitched step, from 0.75 to 0.9, in place of the block's own step sound.
        playSound(Bellwether.STEP.get(), 1.2F, 0.75F + this.random.nextFloat() * 0.15F);
    }

    // --- save data -----------------------------------------------------------------------

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Action and pending-shift state are not saved. A reload returns the action to NONE, and
        // readAdditionalSaveData rebuilds the shift flag.
        super.addAdditionalSaveData(output);
        output.putInt("Phase", getPhase());
        output.putInt("HornDamage", getHornDamage());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Defaults of phase 1 and zero horn breaks apply when the tags are missing, as with older
        // saves.
        this.entityData.set(DATA_PHASE, input.getIntOr("Phase", 1));
        this.entityData.set(DATA_HORN_DAMAGE, input.getIntOr("HornDamage", 0));
        // Health has already been restored by the superclass read, so the half-health check here
        // sees the saved value.
        if (getPhase() >= 2) {
            applyPhaseTwoSpeed(); // the transient modifier isn't saved
        } else if (getHealth() <= getMaxHealth() * 0.5F) {
            // the flag isn't saved, so restore it from health
            this.phaseShiftPending = true;
        }
        // Refreshes the bar title once the saved custom name is loaded.
        if (hasCustomName()) {
            this.bossEvent.setName(barName());
        }
    }
}
