/*
 * Runs a two-phase boss mob whose state lives in synced entity data: the current action, the
 * phase, climbing and revealed. The client animation controller and particle code read that data.
 * Each server AI tick refreshes the boss bar, the climbing flag and the light-reveal flag, while
 * aiStep drains food from nearby players once a second. hurtServer filters and scales incoming
 * damage by action and phase, and holds phase-one health at half through setHealth. It also sets
 * the flags phaseShiftPending, stalkBroken, gripDamage and lastSniped for the fight goal;
 * enterPhaseTwo then switches phase and adds speed. Death runs a scripted 100-tick sequence before
 * the entity is removed.
 */
package dev.talvilor.palehunger;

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

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Pale Hunger boss: a famine aura that drains nearby players' food, a STALK state that is
 * revealed by held light, and a two-phase fight driven by PaleHungerFightGoal. At half
 * health it shifts into phase two, gets faster and shrugs off projectiles.
 */
public class PaleHungerEntity extends Monster implements GeoEntity {

    /**
     * Actions reach the client as their ordinal in DATA_ACTION, so the order of these constants is
     * what gets sent. NONE is ordinal 0, which matches the default written in defineSynchedData.
     */
    public enum Action {
        NONE, RAKE, LUNGE, GORE_WINDUP, GORE, STUCK, GRAB, GNAW,
        HOWL, FEED, STALK, AMBUSH, LEAP, TOSS, STAGGER, PHASE_SHIFT, DYING;

        /**
         * Any id outside the array falls back to NONE, for example -1 or 17 (there are 17
         * constants, ids 0 to 16). A bad synced value therefore shows the idle or walk animation
         * instead of throwing.
         */
        static Action byId(int id) {
            Action[] v = values();
            return id >= 0 && id < v.length ? v[id] : NONE;
        }
    }

    /**
     * Holds the ordinal of the current Action; setAction writes it, and getAction, isHidden and
     * the animation controller read it.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION =
            SynchedEntityData.defineId(PaleHungerEntity.class, EntityDataSerializers.INT);
    /**
     * Phase number, 1 by default; every check treats values of 2 or more as phase two, and the
     * value is saved under "Phase".
     */
    private static final EntityDataAccessor<Integer> DATA_PHASE =
            SynchedEntityData.defineId(PaleHungerEntity.class, EntityDataSerializers.INT);
    /**
     * Recomputed every server AI tick in customServerAiStep and read by onClimbable and the climb
     * animation on both sides.
     */
    private static final EntityDataAccessor<Boolean> DATA_CLIMBING =
            SynchedEntityData.defineId(PaleHungerEntity.class, EntityDataSerializers.BOOLEAN);
    /** Set server-side while stalking and a nearby player holds a light. */
    private static final EntityDataAccessor<Boolean> DATA_REVEALED =
            SynchedEntityData.defineId(PaleHungerEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Translation key for the boss bar title; barName passes the display name as its argument, so
     * a custom name appears inside the translated text.
     */
    public static final String BAR_KEY = "boss.forsaken_bosses.pale_hunger";

    /** Rendered scale of the model. */
    public static final float MODEL_SCALE = 1.6F;

    /**
     * Per-hit caps applied in hurtServer before the exposure multipliers: explosions are capped at
     * 20 and mace smashes at 22.
     */
    static final float MAX_BLAST = 20.0F;
    static final float MAX_SMASH = 22.0F;
    /**
     * Multipliers for hits that land while the action is STUCK, FEED or STAGGER; only one can
     * apply because the action is a single value.
     */
    static final float STUCK_BONUS = 1.5F;
    static final float FEED_BONUS = 1.5F;
    static final float STAGGER_BONUS = 1.3F;
    /**
     * Ten blocks, the same radius lightNearby checks with its inflate(10.0) box and its
     * squared-distance bound of 100.
     */
    public static final double LIGHT_RANGE = 10.0;
    /**
     * Length of the death sequence; tickDeath removes the entity once deathTime reaches 100.
     */
    public static final int DEATH_TICKS = 100;
    /**
     * Fixed id for the phase-two speed modifier, so reapplying it after a reload updates the
     * existing modifier instead of stacking a second one.
     */
    private static final Identifier PHASE_TWO_SPEED = TalviLor.id("pale_hunger_phase_two_speed");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Players join as they start tracking the entity and leave when they stop; progress is
     * refreshed every server AI tick and set to zero on death.
     */
    private final ServerBossEvent bossEvent;
    /** While set, phase-one health cannot drop below half during a single hit. */
    private boolean holdAtHalf;
    /** Pending phase-one -> phase-two transition, entered from the fight goal. */
    boolean phaseShiftPending;
    /** Tick of the last hit from a source more than 16 blocks away. */
    int lastSniped = -1000;
    /** Damage taken during the current GNAW. */
    float gripDamage;
    /** Set when the hunger is hurt mid-STALK. */
    boolean stalkBroken;
    /**
     * Assigned in registerGoals and kept so die can release a held grip; it is null until goals
     * are registered.
     */
    private @Nullable PaleHungerFightGoal fightGoal;

    public PaleHungerEntity(EntityType<? extends PaleHungerEntity> type, Level level) {
        super(type, level);
        // The boss bar gets a random id and a white progress style; darkening the screen and world
        // fog apply to every player added to it.
        bossEvent = new ServerBossEvent(Mth.createInsecureUUID(random), barName(),
                BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.PROGRESS);
        bossEvent.setDarkenScreen(true);
        bossEvent.setCreateWorldFog(true);
        // Matches the 250 returned by getBaseExperienceReward.
        this.xpReward = 250;
    }

    /**
     * A maximum health of 600 puts the phase threshold at 300, and a knockback resistance of 0.85
     * leaves 15 percent of incoming knockback.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 600.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.ATTACK_DAMAGE, 12.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.85)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.ARMOR_TOUGHNESS, 2.0)
                .add(Attributes.STEP_HEIGHT, 1.6);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win, so floating comes first, then the fight goal; strolling and looking
        // run only when those leave the needed controls free. Targeting first picks whoever hurt
        // it through LongRangeHurtByTargetGoal, then the nearest player it can see.
        fightGoal = new PaleHungerFightGoal(this);
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, fightGoal);
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.6));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 20.0f));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new LongRangeHurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Wall-climbing navigation lets paths run up walls; the climbing motion itself follows
        // onClimbable, which follows DATA_CLIMBING.
        return new WallClimberNavigation(this, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults are action NONE (ordinal 0), phase 1, not climbing and not revealed; new
        // entities and clients start from these until the server writes other values.
        builder.define(DATA_ACTION, 0);
        builder.define(DATA_PHASE, 1);
        builder.define(DATA_CLIMBING, false);
        builder.define(DATA_REVEALED, false);
    }

    public Action getAction() { return Action.byId(entityData.get(DATA_ACTION)); }

    /**
     * Package-private, so only code in this package can change the action; the new ordinal syncs
     * to clients.
     */
    void setAction(Action action) { entityData.set(DATA_ACTION, action.ordinal()); }

    public int getPhase() { return entityData.get(DATA_PHASE); }

    public boolean isClimbing() { return entityData.get(DATA_CLIMBING); }

    /** True while a STALK is revealed by nearby light. */
    public boolean isRevealed() { return entityData.get(DATA_REVEALED); }

    /** A stalking hunger that has not been revealed is hidden. */
    public boolean isHidden() { return getAction() == Action.STALK && !isRevealed(); }

    @Nullable PaleHungerFightGoal fightGoal() { return fightGoal; }

    /** Climbs while the synced climbing flag is set (pushing into a wall while idle or stalking). */
    @Override
    public boolean onClimbable() { return isClimbing(); }

    // ------------------------------------------------------------------ animation

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller named main blends over 4 ticks between clips and is driven by the synced
        // action.
        controllers.add(new AnimationController<>("main", 4, this::mainAnimation));
    }

    /**
     * Every action except NONE and STALK maps directly to its own clip.
     */
    private PlayState mainAnimation(AnimationTest<PaleHungerEntity> test) {
        return switch (getAction()) {
            case RAKE -> test.setAndContinue(RAKE);
            case LUNGE -> test.setAndContinue(LUNGE);
            case GORE_WINDUP -> test.setAndContinue(GORE_WINDUP);
            case GORE -> test.setAndContinue(GORE);
            case STUCK -> test.setAndContinue(STUCK);
            case GRAB -> test.setAndContinue(GRAB);
            case GNAW -> test.setAndContinue(GNAW);
            case HOWL -> test.setAndContinue(HOWL);
            case FEED -> test.setAndContinue(FEED);
            case AMBUSH -> test.setAndContinue(AMBUSH);
            case LEAP -> test.setAndContinue(LEAP);
            case TOSS -> test.setAndContinue(TOSS);
            case STAGGER -> test.setAndContinue(STAGGER);
            case PHASE_SHIFT -> test.setAndContinue(PHASE_SHIFT);
            case DYING -> test.setAndContinue(DEATH);
            // For NONE and STALK the climb clip comes first, then idle when standing still. When
            // moving, WALK plays only in phase one outside STALK, so a phase-two or stalking
            // hunger lopes.
            case NONE, STALK -> isClimbing() ? test.setAndContinue(CLIMB)
                    : (!test.isMoving() ? test.setAndContinue(IDLE)
                    : test.setAndContinue(getPhase() < 2 && getAction() != Action.STALK ? WALK : LOPE));
        };
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    /**
     * Maps a point from model coordinates (pixels, scaled by MODEL_SCALE) into world
     * coordinates, rotated by the current body yaw.
     */
    public Vec3 modelToWorld(double mx, double my, double mz) {
        // A model unit is one sixteenth of a block scaled by 1.6, so s is 0.1. The model x is
        // negated and the point is rotated by 180 minus the body yaw around the feet. At yaw 0,
        // theta is 180 degrees, so cos is -1 and sin is 0, and model (0, 40, 10) lands at (x, y +
        // 4, z - 1).
        final double s = MODEL_SCALE * 0.0625;
        double gx = -mx * s;
        double gy = my * s;
        double gz = mz * s;
        double theta = Math.toRadians(180.0 - yBodyRot);
        double cos = Math.cos(theta);
        double sin = Math.sin(theta);
        return new Vec3(getX() + gx * cos + gz * sin, getY() + gy, getZ() - gx * sin + gz * cos);
    }

    /** A point a body-relative offset from the feet (forward/right/up). */
    public Vec3 ahead(double forward, double right, double up) {
        // At pitch 0, directionFromRotation gives the horizontal facing vector, and (-f.z, f.x)
        // turns it a quarter turn to the entity's right. At yaw 0 it faces +z and right is -x, so
        // ahead(2.6, 0, 4.4) is 2.6 blocks along +z and 4.4 blocks up.
        Vec3 f = Vec3.directionFromRotation(0, yBodyRot);
        return new Vec3(getX() + f.x * forward - f.z * right,
                getY() + up,
                getZ() + f.z * forward + f.x * right);
    }

    /** The maw position. */
    public Vec3 maw() { return ahead(2.6, 0.0, 4.4); }

    /** The gripping hand position. */
    public Vec3 grip() { return ahead(2.4, 0.3, 2.8); }

    // ------------------------------------------------------------------ ticks

    @Override
    public void aiStep() {
        // Runs on both sides: the server branch applies famine once every 20 ticks, and the client
        // branch spawns ambient particles.
        super.aiStep();
        // Famine: players only, every 20 ticks.
        if (level() instanceof ServerLevel server && tickCount % 20 == 0 && isAlive()) {
            famine(server);
        }
        // While hidden, nextInt(1) is always 0, so smoke spawns every tick; otherwise white ash
        // spawns on one tick in four. Particles appear in a box 3 wide and 4.5 tall above the
        // feet.
        if (level().isClientSide() && isAlive() && random.nextInt(isHidden() ? 1 : 4) == 0) {
            Vec3 p = position().add((random.nextDouble() - 0.5) * 3.0,
                    random.nextDouble() * 4.5,
                    (random.nextDouble() - 0.5) * 3.0);
            level().addParticle(isHidden() ? ParticleTypes.CAMPFIRE_COSY_SMOKE : ParticleTypes.WHITE_ASH,
                    p.x, p.y, p.z, 0.0, 0.01, 0.0);
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Progress is the health fraction, so 450 of 600 shows 0.75.
        bossEvent.setProgress(getHealth() / getMaxHealth());
        // The action is read once, so the climbing and reveal checks below agree on it.
        Action action = getAction();
        // Climb only while pushing into a wall and not busy with an attack.
        entityData.set(DATA_CLIMBING, horizontalCollision
                && (action == Action.NONE || action == Action.STALK));
        // A stalking hunger is revealed while a nearby player holds a light.
        if (action == Action.STALK) {
            // Recomputed every tick of STALK, so the reveal turns on and off as players raise,
            // lower or carry lights in and out of range.
            entityData.set(DATA_REVEALED, lightNearby(level));
        } else if (isRevealed()) {
            // Cleared when STALK ends, so the next STALK starts hidden until a light is found; the
            // isRevealed check avoids rewriting the same value every tick.
            entityData.set(DATA_REVEALED, false);
        }
    }

    private void famine(ServerLevel level) {
        boolean phaseTwo = getPhase() >= 2;
        // The box of 16 by 8 by 16 blocks narrows the search, and the squared-distance test then
        // keeps only players within a 16-block sphere of the feet. Dead, creative and spectator
        // players are skipped.
        for (Player p : level.getEntitiesOfClass(Player.class,
                getBoundingBox().inflate(16.0, 8.0, 16.0),
                candidate -> candidate.isAlive() && !candidate.isCreative() && !candidate.isSpectator())) {
            if (p.distanceToSqr(this) > 256.0) continue;   // within 16 blocks
            starve(p);
        }
    }

    /** Drains food and applies Hunger; phase two is stronger. */
    void starve(Player p) {
        // Exhaustion is 1.6 in phase one and 2.4 in phase two. The 40-tick Hunger effect
        // (amplifier 0 or 1) is renewed every 20 ticks by famine, so it stays on while a player
        // remains in range. It is ambient, shows no particles and shows its icon.
        boolean phaseTwo = getPhase() >= 2;
        p.causeFoodExhaustion(phaseTwo ? 2.4f : 1.6f);
        p.addEffect(new MobEffectInstance(MobEffects.HUNGER, 40, phaseTwo ? 1 : 0, true, false, true));
    }

    /** True if a living player within ten blocks holds a light. */
    boolean lightNearby(ServerLevel level) {
        // The box finds candidates, and the squared distance under 100 keeps those strictly inside
        // ten blocks; it returns at the first holder found. Unlike famine, creative and spectator
        // players count here.
        for (Player p : level.getEntitiesOfClass(Player.class,
                getBoundingBox().inflate(LIGHT_RANGE), LivingEntity::isAlive)) {
            if (p.distanceToSqr(this) < 100.0 && holdsLight(p)) {
                return true;
            }
        }
        return false;
    }

    /** Whether either hand holds a light source. */
    public static boolean holdsLight(LivingEntity e) {
        return isLight(e.getMainHandItem()) || isLight(e.getOffhandItem());
    }

    /** A lava bucket, or a block item whose block emits light level 10 or more. */
    static boolean isLight(ItemStack stack) {
        // Empty stacks are ruled out first. A lava bucket counts explicitly; any other item counts
        // only if its block's default state emits light level 10 or more, so a torch counts.
        if (stack.isEmpty()) return false;
        if (stack.is(Items.LAVA_BUCKET)) return true;
        return stack.getItem() instanceof BlockItem bi
                && bi.getBlock().defaultBlockState().getLightEmission() >= 10;
    }

    // ------------------------------------------------------------------ damage

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // When bypass is true the damage skips the immunity, deflection, caps and half-health hold
        // below, but it still gets the exposure multipliers.
        boolean bypass = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        Action action = getAction();
        // Untouchable while shifting phase or dying.
        if (!bypass && (action == Action.PHASE_SHIFT || action == Action.DYING)) {
            // Returning false means no damage is dealt and no hurt effects or flags are set.
            return false;
        }
        // In phase two projectiles glance off; distant shooters are still recorded.
        if (!bypass && getPhase() >= 2 && isProjectileHit(source)) {
            // Deflection shows crit particles and a high-pitched impact at 60 percent of the body
            // height, then returns false, so phase-two projectile hits never set stalkBroken,
            // gripDamage or phaseShiftPending.
            Vec3 c = position().add(0, getBbHeight() * 0.6, 0);
            level.sendParticles(ParticleTypes.CRIT, c.x, c.y, c.z, 8, 0.6, 0.8, 0.6, 0.2);
            level.playSound(null, c.x, c.y, c.z, PaleHunger.IMPACT.get(), getSoundSource(), 1.0f, 1.6f);
            if (source.getEntity() != null && source.getEntity().distanceToSqr(this) > 256.0) {
                lastSniped = tickCount;
            }
            return false;
        }
        if (!bypass && source.is(DamageTypeTags.IS_EXPLOSION)) {
            // Each explosion is capped on its own, so a 40-point blast becomes 20.
            amount = Math.min(amount, PaleHungerEntity.MAX_BLAST);
        }
        // Mace smash attacks are capped.
        if (!bypass && source.getEntity() instanceof LivingEntity smasher
                && smasher.fallDistance > 1.5f
                && source.getWeaponItem() != null && source.getWeaponItem().is(Items.MACE)) {
            amount = Math.min(amount, PaleHungerEntity.MAX_SMASH);
        }
        // Exposed moments take bonus damage: stuck, feeding, staggered.
        if (action == Action.STUCK) {
            amount *= PaleHungerEntity.STUCK_BONUS;
        } else if (action == Action.FEED) {
            amount *= PaleHungerEntity.FEED_BONUS;
        } else if (action == Action.STAGGER) {
            amount *= PaleHungerEntity.STAGGER_BONUS;
        }
        // Record projectile hits from more than 16 blocks away.
        if (source.getDirectEntity() instanceof Projectile
                && source.getEntity() != null
                && source.getEntity().distanceToSqr(this) > 256.0) {
            lastSniped = tickCount;
        }
        // Phase one cannot be pushed below half health; the phase shift takes over there.
        holdAtHalf = getPhase() < 2 && !bypass;
        // Captured before the hit, so gripDamage adds the health actually lost after armor and the
        // half-health hold.
        float before = getHealth();
        boolean hurt = super.hurtServer(level, source, amount);
        holdAtHalf = false;
        // Bookkeeping runs only for hits that landed and did not kill. In phase one the hold keeps
        // health at or above half, so a kill there comes only from bypassing damage.
        if (hurt && isAlive()) {
            if (action == Action.GNAW) {
                gripDamage += before - getHealth();
            }
            if (action == Action.STALK) {
                stalkBroken = true;
            }
            // Reaching exactly half counts: at 300 of 600 the pending flag is set. The phase
            // itself changes only in enterPhaseTwo.
            if (getPhase() < 2 && getHealth() <= getMaxHealth() * 0.5f) {
                phaseShiftPending = true;
            }
        }
        return hurt;
    }

    /** Projectile-tagged damage or damage dealt directly by a projectile. */
    static boolean isProjectileHit(DamageSource source) {
        // Either test is enough, so damage typed as projectile with no projectile entity counts,
        // and so does any damage dealt directly by a projectile.
        return source.is(DamageTypeTags.IS_PROJECTILE)
                || source.getDirectEntity() instanceof Projectile;
    }

    @Override
    public void setHealth(float health) {
        // Only a write made while holdAtHalf is set is raised to half the maximum health; healing
        // and other writes pass through unchanged.
        if (holdAtHalf) health = Math.max(health, getMaxHealth() * 0.5f);
        super.setHealth(health);
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // Immune to falls, suffocation in walls and starvation.
        if (source.is(DamageTypeTags.IS_FALL) || source.getMsgId().equals("inWall")
                || source.getMsgId().equals("starve")) {
            return true;
        }
        return super.isInvulnerableTo(level, source);
    }

    // ------------------------------------------------------------------ phase two

    void enterPhaseTwo(ServerLevel level) {
        // The phase is set first, so the sync, the added speed and later checks (famine strength,
        // projectile deflection, the lope animation) see phase two from this point on.
        entityData.set(DATA_PHASE, 2);
        applyPhaseTwoSpeed();
        Vec3 c = position().add(0, 3.0, 0);
        PaleHunger.howl(level, getX(), getY() + 4.0, getZ(), 6.0f, 0.6f);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, c.x, c.y, c.z,
                60, 2.5, 2.0, 2.5, 0.02);
        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, c.x, c.y + 1.0, c.z,
                20, 0.8, 0.8, 0.8, 0.2);
        // Throw nearby entities back horizontally.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(9.0, 3.0, 9.0),
                other -> other != this && other.isAlive())) {
            // The horizontal offset from the boss gives the push direction. An entity within 0.01
            // blocks of the centre (squared length under 1.0e-4) is pushed along +x instead of
            // normalizing a near-zero vector. Each entity gets a 1.4 horizontal and 0.45 vertical
            // push, and syncVelocity sends the change to clients.
            Vec3 away = e.position().subtract(position()).multiply(1, 0, 1);
            Vec3 dir = away.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : away.normalize();
            e.push(dir.x * 1.4, 0.45, dir.z * 1.4);
            e.syncVelocity = true;
        }
    }

    private void applyPhaseTwoSpeed() {
        // Adds 25 percent of the base value, so a base speed of 0.30 becomes 0.375. The modifier
        // is transient and not saved, so readAdditionalSaveData reapplies it from the saved phase.
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.addOrUpdateTransientModifier(new AttributeModifier(PHASE_TWO_SPEED,
                    0.25, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (!level().isClientSide()) {
            // Any held grip is released before switching to DYING, and that action makes
            // hurtServer refuse non-bypassing damage for the rest of the sequence.
            if (fightGoal != null) fightGoal.releaseGrip(false);
            setAction(Action.DYING);
            bossEvent.setProgress(0.0f);
        }
    }

    @Override
    protected void tickDeath() {
        // Replaces the default death handling with a 100-tick timeline: a howl at tick 2, an
        // impact sound at 52, particles from 56 on, a fog sound at 90 and removal at 100.
        deathTime++;
        if (level() instanceof ServerLevel level) {
            if (deathTime == 2) {
                PaleHunger.howl(level, getX(), getY() + 4.0, getZ(), 4.0f, 0.5f);
            }
            if (deathTime == 52) {
                level.playSound(null, getX(), getY(), getZ(), PaleHunger.IMPACT.get(),
                        getSoundSource(), 2.5f, 0.6f);
            }
            if (deathTime > 55) {
                // Each tick spawns 3 smoke and 18 ash up to tick 85, then 7 smoke and 42 ash.
                int count = deathTime > 85 ? 14 : 6;
                level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, getX(), getY() + 1.0, getZ(),
                        count / 2, 1.6, 0.8, 1.6, 0.01);
                level.sendParticles(ParticleTypes.WHITE_ASH, getX(), getY() + 1.2, getZ(),
                        count * 3, 1.8, 1.0, 1.8, 0.02);
            }
            if (deathTime == 90) {
                level.playSound(null, getX(), getY(), getZ(), PaleHunger.FOG.get(),
                        getSoundSource(), 3.0f, 0.6f);
            }
            // The isRemoved check limits removal to one pass, and the entity event is broadcast
            // while the entity still exists.
            if (deathTime >= DEATH_TICKS && !isRemoved()) {
                level.broadcastEntityEvent(this, (byte) 60);
                remove(RemovalReason.KILLED);
            }
        }
    }

    @Override
    protected int getBaseExperienceReward(ServerLevel level) { return 250; }

    // ------------------------------------------------------------------ boss bar + despawn

    private Component barName() {
        return Component.translatable(BAR_KEY, getDisplayName());
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // Guards against calls made before the constructor assigns bossEvent, while the field is
        // still null.
        if (bossEvent != null) bossEvent.setName(barName());
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // The bar is shown only to players that are tracking the entity.
        bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossEvent.removePlayer(player);
    }

    /**
     * Never despawns because of distance from players.
     */
    @Override
    public boolean removeWhenFarAway(double distSqr) { return false; }

    /** Immune to poison, slowness, levitation, weakness and hunger. */
    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Blocks these effects on the boss itself, including the Hunger effect that starve applies
        // to players.
        if (effect.is(MobEffects.POISON) || effect.is(MobEffects.SLOWNESS)
                || effect.is(MobEffects.LEVITATION) || effect.is(MobEffects.WEAKNESS)
                || effect.is(MobEffects.HUNGER)) {
            return false;
        }
        return super.canBeAffected(effect);
    }

    @Override
    protected boolean canRide(Entity vehicle) { return false; }

    @Override
    public boolean canUsePortal(boolean ignorePassenger) { return false; }

    @Override
    public int getMaxHeadYRot() { return 60; }

    @Override
    public int getAmbientSoundInterval() { return 160; }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        // Silent while hidden, so the only hint of a hidden stalker is the client-side smoke.
        return isHidden() ? null : PaleHunger.AMBIENT.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) { return PaleHunger.HURT.get(); }

    @Override
    protected SoundEvent getDeathSound() { return PaleHunger.DEATH.get(); }

    @Override
    protected float getSoundVolume() { return 2.2f; }

    @Override
    public float getVoicePitch() {
        // Gives a pitch between 0.85 and 1.0.
        return 0.85F + random.nextFloat() * 0.15F;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Footsteps are silent while hidden.
        if (isHidden()) return;
        playSound(PaleHunger.STEP.get(), 1.0f, 0.75f + random.nextFloat() * 0.15f);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only the phase is saved; the pending shift, grip damage and stalk flags are not.
        output.putInt("Phase", getPhase());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A save without "Phase" loads as phase 1.
        entityData.set(DATA_PHASE, input.getIntOr("Phase", 1));
        if (getPhase() >= 2) {
            // Restores the transient speed modifier, which was not saved.
            applyPhaseTwoSpeed();
        } else if (getHealth() <= getMaxHealth() * 0.5f) {
            // Re-arms the shift so a hunger saved at or below half health in phase one still
            // changes phase after loading.
            phaseShiftPending = true;   // saved at or below half in phase one
        }
        // Refreshes the bar title once a loaded custom name is in place.
        if (hasCustomName()) bossEvent.setName(barName());
    }

    // ------------------------------------------------------------------ animation clips

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.pale_hunger.idle");
    /**
     * thenLoop clips repeat while their action lasts, thenPlay clips run once, and thenPlayAndHold
     * clips freeze on their last frame, as GORE_WINDUP, GRAB, LEAP and DEATH do.
     */
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.pale_hunger.walk");
    private static final RawAnimation LOPE = RawAnimation.begin().thenLoop("animation.pale_hunger.lope");
    private static final RawAnimation CLIMB = RawAnimation.begin().thenLoop("animation.pale_hunger.climb");
    private static final RawAnimation RAKE = RawAnimation.begin().thenPlay("animation.pale_hunger.rake");
    private static final RawAnimation LUNGE = RawAnimation.begin().thenPlay("animation.pale_hunger.lunge");
    private static final RawAnimation GORE_WINDUP = RawAnimation.begin().thenPlayAndHold("animation.pale_hunger.gore_windup");
    private static final RawAnimation GORE = RawAnimation.begin().thenLoop("animation.pale_hunger.gore");
    private static final RawAnimation STUCK = RawAnimation.begin().thenLoop("animation.pale_hunger.stuck");
    private static final RawAnimation GRAB = RawAnimation.begin().thenPlayAndHold("animation.pale_hunger.grab");
    private static final RawAnimation GNAW = RawAnimation.begin().thenLoop("animation.pale_hunger.gnaw");
    private static final RawAnimation HOWL = RawAnimation.begin().thenPlay("animation.pale_hunger.howl");
    private static final RawAnimation FEED = RawAnimation.begin().thenLoop("animation.pale_hunger.feed");
    private static final RawAnimation AMBUSH = RawAnimation.begin().thenPlay("animation.pale_hunger.ambush");
    private static final RawAnimation LEAP = RawAnimation.begin().thenPlayAndHold("animation.pale_hunger.leap");
    private static final RawAnimation TOSS = RawAnimation.begin().thenPlay("animation.pale_hunger.toss");
    private static final RawAnimation STAGGER = RawAnimation.begin().thenLoop("animation.pale_hunger.stagger");
    private static final RawAnimation PHASE_SHIFT = RawAnimation.begin().thenPlay("animation.pale_hunger.phase_shift");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.pale_hunger.death");
}
