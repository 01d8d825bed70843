/*
 * Defines a large boss monster whose fight is a synced action and phase: the server sets the
 * action and phase, and the client reads them to pick animations and spore particles. Incoming
 * damage goes through hurtServer, which applies the cap-shield rules, a mace cap and the fire, axe
 * and stun multipliers. During that call the setHealth clamp stops phase 1 from dropping below
 * half health. Only a flag is raised for the fight goal, which later calls enterPhaseTwo. Death
 * runs an 80-tick sequence, and save data restores the phase and re-adds its transient speed
 * bonus.
 */
package dev.talvilor.sporewarden;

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

import java.util.List;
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
import net.minecraft.tags.ItemTags;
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

public class SporeWardenEntity extends Monster implements GeoEntity {

    /** Synced action id — drives the animation controller on the client. */
    public enum Action {
        NONE, SLAM, SPORE_BURST, ROOT_STOMP, CAP_SHIELD, ROAR, PHASE_SHIFT, STUNNED, DYING;
        /**
         * Maps a synced integer back to an action; any id outside the ordinal range, negative or
         * too large, falls back to NONE instead of throwing.
         */
        static Action byId(int id) {
            Action[] v = values();
            return id >= 0 && id < v.length ? v[id] : NONE;
        }
    }

    /**
     * Holds the ordinal of the current Action; the default of 0 set in defineSynchedData is NONE.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION =
            SynchedEntityData.defineId(SporeWardenEntity.class, EntityDataSerializers.INT);
    /**
     * Holds the fight phase; defined with 1, and enterPhaseTwo or loaded save data are the only
     * places here that set it.
     */
    private static final EntityDataAccessor<Integer> DATA_PHASE =
            SynchedEntityData.defineId(SporeWardenEntity.class, EntityDataSerializers.INT);

    public static final String BAR_KEY = "boss.forsaken_bosses.spore_warden";
    /** Renderer scale. */
    public static final float MODEL_SCALE = 1.45f;
    /** Damage multiplier for fire hits. */
    public static final float FIRE_WEAKNESS = 1.25f;
    /** Damage multiplier for axe hits. */
    public static final float AXE_WEAKNESS = 1.25f;
    /** Damage multiplier while stunned. */
    public static final float STUN_BONUS = 1.5f;
    /** Damage multiplier for other hits while the cap shield is up. */
    public static final float SHIELD_MELEE_MULT = 0.3f;

    /**
     * aiStep lowers the remaining fire time to this every tick, so at 20 ticks per second a burn
     * never outlasts 3 seconds after the latest ignition.
     */
    static final int MAX_BURN_TICKS = 60;
    /**
     * Ceiling for a mace smash, applied before the fire, axe and stun multipliers, so a capped
     * smash can still land above 24; with Fire Aspect it becomes 24 × 1.25 = 30.
     */
    static final float MAX_SMASH = 24f;
    /**
     * Ceiling for an explosion hitting the raised shield after it is cut to a quarter; an
     * 80-damage blast becomes 20 and is then capped to 14.
     */
    static final float MAX_SHIELD_BLAST = 14f;
    /**
     * Number of death ticks tickDeath waits before removing the entity.
     */
    public static final int DEATH_TICKS = 80;

    /**
     * Fixed modifier id, so addOrUpdateTransientModifier replaces the phase-two bonus instead of
     * stacking it when applied again.
     */
    private static final Identifier PHASE_TWO_SPEED = TalviLor.id("spore_warden_phase_two_speed");

    private static final RawAnimation IDLE =
            RawAnimation.begin().thenLoop("animation.spore_warden.idle");
    private static final RawAnimation WALK =
            RawAnimation.begin().thenLoop("animation.spore_warden.walk");
    private static final RawAnimation SLAM =
            RawAnimation.begin().thenPlay("animation.spore_warden.slam");
    private static final RawAnimation SPORE_BURST =
            RawAnimation.begin().thenPlay("animation.spore_warden.spore_burst");
    private static final RawAnimation ROOT_STOMP =
            RawAnimation.begin().thenPlay("animation.spore_warden.root_stomp");
    private static final RawAnimation CAP_SHIELD =
            RawAnimation.begin().thenLoop("animation.spore_warden.cap_shield");
    private static final RawAnimation ROAR =
            RawAnimation.begin().thenPlay("animation.spore_warden.roar");
    private static final RawAnimation PHASE_SHIFT =
            RawAnimation.begin().thenPlay("animation.spore_warden.phase_shift");
    private static final RawAnimation STUNNED =
            RawAnimation.begin().thenLoop("animation.spore_warden.stunned");
    private static final RawAnimation DEATH =
            RawAnimation.begin().thenPlayAndHold("animation.spore_warden.death");

    /**
     * GeckoLib's per-instance animation state, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Boss bar shown to every player tracking this entity; its progress is refreshed each server
     * tick.
     */
    private final ServerBossEvent bossEvent;
    /**
     * Created in registerGoals and stays null until then, so every caller here checks for null
     * before using it.
     */
    private @Nullable SporeWardenFightGoal fightGoal;
    /** While set, health cannot drop below half. */
    private boolean holdAtHalf;
    /** One-shot handoff from an actual damage hit to the goal scheduler. */
    boolean phaseShiftPending;
    /** Tick of the last projectile hit from a shooter beyond 14 blocks. */
    int lastSniped = -1000;
    /**
     * Axe hits taken while the cap shield is up, where a falling airborne attacker counts 2; once
     * it reaches 2 and the fight goal exists, it resets to 0 and the shield cracks.
     */
    int shieldAxeHits;
    /**
     * Remaining sporefall ticks; tickSporefall runs only while this is positive, and die sets it
     * to 0.
     */
    int sporefallTicks;

    public SporeWardenEntity(EntityType<? extends SporeWardenEntity> type, Level level) {
        super(type, level);
        // The bar gets a random id from the entity's own random source and a name built from the
        // display name; darkening the screen is turned on for its viewers.
        this.bossEvent = new ServerBossEvent(
                Mth.createInsecureUUID(this.random), barName(),
                BossEvent.BossBarColor.GREEN, BossEvent.BossBarOverlay.PROGRESS);
        this.bossEvent.setDarkenScreen(true);
        // Same value as getBaseExperienceReward.
        this.xpReward = 260;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Knockback resistance of 1.0 means full resistance to knockback, and a step height of 1.6
        // lets it walk up one-and-a-half-block ledges without jumping.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 660)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.ATTACK_DAMAGE, 14)
                .add(Attributes.ATTACK_KNOCKBACK, 1.4)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 64)
                .add(Attributes.ARMOR, 10)
                .add(Attributes.ARMOR_TOUGHNESS, 5)
                .add(Attributes.STEP_HEIGHT, 1.6);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void registerGoals() {
        // The fight goal is kept in a field so damage handling and onExplosiveNear can call into
        // it; priority 1 places it ahead of strolling and looking, and only FloatGoal comes before
        // it.
        this.fightGoal = new SporeWardenFightGoal(this);
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, this.fightGoal);
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.65));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 20.0f));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));

        // Target goals run in order: retaliation against whoever hurt it first, then the nearest
        // player it can see.
        this.targetSelector.addGoal(1, new LongRangeHurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ACTION, 0);
        builder.define(DATA_PHASE, 1);
    }

    public Action getAction() {
        // Read from synced data, so it gives the same result on client and server once the value
        // arrives.
        return Action.byId(this.entityData.get(DATA_ACTION));
    }

    void setAction(Action action) {
        this.entityData.set(DATA_ACTION, action.ordinal());
    }

    /** Current fight phase: 1, or 2 after the phase shift. */
    public int getPhase() {
        return this.entityData.get(DATA_PHASE);
    }

    @Nullable
    SporeWardenFightGoal fightGoal() {
        return fightGoal;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller named "main" with a 4-tick transition between animations, driven entirely
        // by the synced action.
        controllers.add(new AnimationController<>("main", 4, this::mainAnimation));
    }

    private PlayState mainAnimation(AnimationTest<SporeWardenEntity> test) {
        // When the action is NONE, the choice between walk and idle depends on movement; every
        // other action maps one to one onto its animation. Slam, burst, stomp, roar and phase
        // shift play once, shield and stun loop, and death holds its last frame.
        return switch (getAction()) {
            case NONE -> test.setAndContinue(test.isMoving() ? WALK : IDLE);
            case SLAM -> test.setAndContinue(SLAM);
            case SPORE_BURST -> test.setAndContinue(SPORE_BURST);
            case ROOT_STOMP -> test.setAndContinue(ROOT_STOMP);
            case CAP_SHIELD -> test.setAndContinue(CAP_SHIELD);
            case ROAR -> test.setAndContinue(ROAR);
            case PHASE_SHIFT -> test.setAndContinue(PHASE_SHIFT);
            case STUNNED -> test.setAndContinue(STUNNED);
            case DYING -> test.setAndContinue(DEATH);
        };
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /**
     * Converts model coordinates (in pixels) into world space, using the model scale and
     * the body yaw.
     */
    public Vec3 modelToWorld(double mx, double my, double mz) {
        // One model pixel is 1/16 of a block times the scale, so s = 1.45 / 16 ≈ 0.0906 blocks per
        // pixel.
        double s = MODEL_SCALE / 16.0;
        // Model X is mirrored before rotating. At yBodyRot 0, theta is 180° with cos −1 and sin 0,
        // so mx = 16 gives gx = −1.45 and a world X of getX() + 1.45, while mz = 16 gives getZ() −
        // 1.45.
        double gx = -mx * s;
        double gy = my * s;
        double gz = mz * s;
        double theta = Math.toRadians(180.0 - this.yBodyRot);
        double cos = Math.cos(theta);
        double sin = Math.sin(theta);
        return new Vec3(getX() + gx * cos + gz * sin,
                getY() + gy,
                getZ() - gx * sin + gz * cos);
    }

    /** A point relative to the body facing; right is positive. */
    public Vec3 ahead(double forward, double right, double up) {
        // f is the horizontal facing vector from the body yaw; (−f.z, f.x) is f turned a quarter
        // turn, which is taken as the right-hand direction.
        Vec3 f = Vec3.directionFromRotation(0.0f, this.yBodyRot);
        return new Vec3(getX() + f.x * forward - f.z * right,
                getY() + up,
                getZ() + f.z * forward + f.x * right);
    }

    // ── Tick ──

    @Override
    public void aiStep() {
        // The superclass step runs first, so the fire cap below acts on the fire time it has just
        // updated.
        super.aiStep();
        // Cap the burning time.
        if (this.getRemainingFireTicks() > MAX_BURN_TICKS) this.setRemainingFireTicks(MAX_BURN_TICKS);

        if (this.level().isClientSide() && this.isAlive()) {
            // Drifting spores off the cap; denser in phase 2.
            if (this.random.nextInt(this.getPhase() >= 2 ? 2 : 4) == 0) {
                Vec3 p = modelToWorld((random.nextDouble() - 0.5) * 44.0,
                        48.0 + random.nextDouble() * 14.0,
                        (random.nextDouble() - 0.5) * 40.0);
                this.level().addParticle(ParticleTypes.SPORE_BLOSSOM_AIR,
                        p.x, p.y, p.z, 0.0, -0.02, 0.0);
                // In phase 2, half of those spawns also add a rising mycelium particle at the same
                // point.
                if (this.getPhase() >= 2 && this.random.nextBoolean())
                    this.level().addParticle(ParticleTypes.MYCELIUM, p.x, p.y, p.z, 0.0, 0.02, 0.0);
            }
            // Steam rises from a random point inside the hitbox on about half the ticks the boss
            // burns.
            if (this.isOnFire() && this.random.nextInt(2) == 0)
                this.level().addParticle(ParticleTypes.CLOUD,
                        this.getRandomX(0.9), this.getY() + this.random.nextDouble() * this.getBbHeight(),
                        this.getRandomZ(0.9), 0.0, 0.06, 0.0);
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Progress is health over max health, so at 330 of 660 the bar is half full.
        this.bossEvent.setProgress(getHealth() / getMaxHealth());

        // Every 6 ticks, not every tick, to limit block scanning.
        if (this.tickCount % 6 == 0) coolNearbyLava(level);
        if (this.sporefallTicks > 0) tickSporefall(level);
    }

    /** Lava around the feet hardens: sources become obsidian, flows become cobblestone. */
    private void coolNearbyLava(ServerLevel level) {
        // Dead bodies still tick through the death sequence; this stops them from changing blocks.
        if (!this.isAlive()) return;
        // Centre is the block containing the point half a block below the feet.
        BlockPos center = BlockPos.containing(this.getX(), this.getY() - 0.5, this.getZ());
        int r = 3;
        // Scans a 7×3×7 box around the centre, one layer above and one below.
        for (BlockPos p : BlockPos.betweenClosed(
                center.offset(-r, -1, -r), center.offset(r, 1, r))) {
            // The y term uses the block's own centre height, so only horizontal distance counts,
            // giving a cylinder of radius 3.5. With the boss on a block centre, a block offset by
            // 3 and 2 has 9 + 4 = 13 > 12.25 and is skipped, while 3 and 1 (10) is kept.
            if (p.distToCenterSqr(this.getX(), p.getY() + 0.5, this.getZ()) > (r + 0.5) * (r + 0.5)) continue;
            BlockState state = level.getBlockState(p);
            if (state.getFluidState().is(FluidTags.LAVA)) {
                boolean src = state.getFluidState().isSource();
                level.setBlockAndUpdate(p, src
                        ? Blocks.OBSIDIAN.defaultBlockState()
                        : Blocks.COBBLESTONE.defaultBlockState());
                level.sendParticles(ParticleTypes.CLOUD, p.getX() + 0.5, p.getY() + 1.0, p.getZ() + 0.5,
                        4, 0.3, 0.1, 0.3, 0.02);
            }
        }
    }

    /** Sporefall: spores drift over the area and orbs drop above a random nearby player. */
    private void tickSporefall(ServerLevel level) {
        // Decremented before anything else, so the orb check below sees the new count. A count of
        // 90 drops orbs at 72, 54, 36, 18 and 0, which is five orbs.
        this.sporefallTicks--;
        double radius = 20.0;
        for (int i = 0; i < 12; i++) {
            double a = this.random.nextDouble() * Math.PI * 2.0;
            // Particles fall in a ring 2 to 22 blocks out and 4 to 10 blocks above the boss; a
            // count of 0 makes sendParticles use the given offsets as a direction.
            double d = 2.0 + this.random.nextDouble() * radius;
            level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR,
                    this.getX() + Math.cos(a) * d, this.getY() + 4.0 + this.random.nextDouble() * 6.0,
                    this.getZ() + Math.sin(a) * d, 0, 0.0, -0.05, 0.0, 1.0);
        }
        if (this.sporefallTicks % 18 != 0) return;
        // The search is an axis-aligned box grown 20 blocks from the hitbox, not a sphere;
        // creative, spectator and dead players are never picked.
        List<Player> players = level.getEntitiesOfClass(Player.class,
                this.getBoundingBox().inflate(radius), p -> p.isAlive() && !p.isCreative() && !p.isSpectator());
        // With nobody in range the orb is skipped for this interval, and the countdown keeps
        // going.
        if (players.isEmpty()) return;
        Player target = players.get(this.random.nextInt(players.size()));
        // The orb starts 9 blocks above the chosen player, within ±2 blocks of them horizontally,
        // falling at 0.45 blocks per tick.
        Vec3 spawn = new Vec3(target.getX() + (this.random.nextDouble() - 0.5) * 4.0,
                target.getY() + 9.0, target.getZ() + (this.random.nextDouble() - 0.5) * 4.0);
        SporeOrb orb = SporeOrb.spawn(level, this, spawn, new Vec3(0.0, -0.45, 0.0), 9f, 0);
        level.sendParticles(ParticleTypes.MYCELIUM, orb.getX(), orb.getY(), orb.getZ(),
                10, 0.4, 0.4, 0.4, 0.02);
    }

    /** Lets the fight goal brace when an explosive is near. */
    public void onExplosiveNear(ServerLevel level) {
        // Does nothing before registerGoals has created the fight goal.
        if (this.fightGoal != null) this.fightGoal.braceForBlast(level);
    }

    // ── Damage ──

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Sources tagged to bypass invulnerability skip every immunity and shield rule below,
        // though they still get the mace cap and the multipliers.
        boolean bypass = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        Action action = this.getAction();
        // During the phase shift and while dying, ordinary damage is refused outright and none of
        // the checks below run.
        if (!bypass && (action == Action.PHASE_SHIFT || action == Action.DYING)) return false;

        if (!bypass && action == Action.CAP_SHIELD) {
            // The projectile branch returns before the sniping check, so a deflected shot never
            // updates lastSniped.
            if (isProjectileHit(source)) {
                // Projectiles bounce off the shield.
                Entity proj = source.getDirectEntity();
                Vec3 center = this.position().add(0, 3.2, 0);
                if (proj != null) {
                    // The shot is pushed away from a point 3.2 blocks up at 0.8 blocks per tick.
                    // Its vertical part is replaced by half its size plus 0.25, so a deflected
                    // shot always leaves upward.
                    Vec3 away = proj.position().subtract(center).normalize().scale(0.8);
                    proj.setDeltaMovement(away.x, Math.abs(away.y) * 0.5 + 0.25, away.z);
                    // Makes the server resend the new velocity to clients.
                    proj.syncVelocity = true;
                }
                level.playSound(null, center.x, center.y, center.z,
                        SporeWarden.SHIELD_BOUNCE.get(), this.getSoundSource(), 1.6f, 1.0f);
                level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, center.x, center.y, center.z,
                        18, 1.2, 0.6, 1.2, 0.05);
                return false;
            }
            // Explosions are checked before axes, so a blast is never counted as a shield axe hit.
            if (source.is(DamageTypeTags.IS_EXPLOSION)) {
                // Explosions against the shield deal reduced, capped damage and throw out spore orbs.
                damage = Math.min(damage * 0.25f, MAX_SHIELD_BLAST);
                Vec3 top = this.position().add(0, 4.2, 0);
                for (int i = 0; i < 3; i++) {
                    // Three orbs leave the top 120° apart, each rotated by up to 0.6 radians of
                    // jitter.
                    double ang = i * (Math.PI * 2 / 3) + this.random.nextDouble() * 0.6;
                    SporeOrb.spawn(level, this, top,
                            new Vec3(Math.cos(ang) * 0.55, 0.48, Math.sin(ang) * 0.55),
                            10f, 2);
                }
                level.playSound(null, top.x, top.y, top.z,
                        SporeWarden.SHIELD_BOUNCE.get(), this.getSoundSource(), 2.0f, 0.8f);
            } else if (isAxeHit(source)) {
                // A critical hit is approximated by an attacker who has been falling and is still
                // airborne, and it counts as two shield hits.
                boolean crit = source.getEntity() instanceof LivingEntity atk && atk.fallDistance > 0.0 && !atk.onGround();
                this.shieldAxeHits += crit ? 2 : 1;
                level.playSound(null, this.getX(), this.getY() + 2.5, this.getZ(),
                        SporeWarden.SHIELD_CRACK.get(), this.getSoundSource(), 1.8f, 0.85f + this.shieldAxeHits * 0.15f);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                                Blocks.BROWN_MUSHROOM_BLOCK.defaultBlockState()),
                        this.getX(), this.getY() + 2.8, this.getZ(), 20, 0.9, 0.6, 0.9, 0.15);
                // Two counted hits crack the shield: either two normal hits or one critical hit.
                if (this.shieldAxeHits >= 2 && this.fightGoal != null) {
                    this.shieldAxeHits = 0;
                    this.fightGoal.crackShield(level);
                }
            } else {
                // Hits that are neither explosions nor axes keep 30%, so 20 becomes 6. Axe hits
                // skip this cut and get the axe bonus below instead.
                damage *= SHIELD_MELEE_MULT;
            }
        }

        // Mace smashes from a fall are capped.
        if (!bypass && source.getEntity() instanceof LivingEntity smasher
                && smasher.fallDistance > 1.5 && source.getWeaponItem() != null
                && source.getWeaponItem().is(Items.MACE)) {
            damage = Math.min(damage, MAX_SMASH);
        }

        // The multipliers stack. A 10-damage Fire Aspect axe hit on a stunned boss is 10 × 1.25 ×
        // 1.25 × 1.5 ≈ 23.4.
        if (isFireHit(level, source)) damage *= FIRE_WEAKNESS;
        if (isAxeHit(source)) damage *= AXE_WEAKNESS;
        if (action == Action.STUNNED) damage *= STUN_BONUS;

        // Remember projectile hits from shooters beyond 14 blocks.
        if (source.getDirectEntity() instanceof Projectile && source.getEntity() != null
                && source.getEntity().distanceToSqr(this) > 196.0) {
            this.lastSniped = this.tickCount;
        }

        // In phase 1 a hit cannot take health below half.
        this.holdAtHalf = this.getPhase() < 2 && !bypass;
        boolean hurt = super.hurtServer(level, source, damage);
        this.holdAtHalf = false;
        // Phase 1 only raises a flag here; the fight goal is left to start the shift.
        if (hurt && this.isAlive()) {
            if (isFireHit(level, source))
                level.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() + 3.0, this.getZ(),
                        6, 0.8, 0.8, 0.8, 0.04);
            if (this.getPhase() < 2 && this.getHealth() <= this.getMaxHealth() * 0.5f)
                this.phaseShiftPending = true;
        }
        return hurt;
    }

    /**
     * Based on the weapon carried by the source, so an axe-wielding mob's attack also counts.
     */
    static boolean isAxeHit(DamageSource source) {
        ItemStack weapon = source.getWeaponItem();
        return weapon != null && !weapon.isEmpty() && weapon.is(ItemTags.AXES);
    }

    /**
     * Counts as fire if the damage type is fire, if the direct entity is burning (a burning arrow
     * or a burning melee attacker), or if the weapon has Fire Aspect at level 1 or above.
     */
    static boolean isFireHit(ServerLevel level, DamageSource source) {
        if (source.is(DamageTypeTags.IS_FIRE)) return true;
        Entity direct = source.getDirectEntity();
        if (direct != null && direct.isOnFire()) return true;
        ItemStack weapon = source.getWeaponItem();
        if (weapon == null || weapon.isEmpty()) return false;
        // If the enchantment registry has no Fire Aspect entry, the Optional is empty and the
        // weapon does not count as fire.
        Optional<Holder.Reference<Enchantment>> fireAspect = level.registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT).get(Enchantments.FIRE_ASPECT);
        return fireAspect.map(ref -> EnchantmentHelper.getItemEnchantmentLevel(ref, weapon) > 0).orElse(false);
    }

    static boolean isProjectileHit(DamageSource source) {
        // Also matches any Projectile entity whose damage type lacks the projectile tag.
        return source.is(DamageTypeTags.IS_PROJECTILE) || source.getDirectEntity() instanceof Projectile;
    }

    /** While holdAtHalf is set, health is kept at or above half of the maximum. */
    @Override
    public void setHealth(float health) {
        // With 660 max health the floor is 330; values above it pass through unchanged.
        if (this.holdAtHalf) health = Math.max(health, this.getMaxHealth() * 0.5f);
        super.setHealth(health);
    }

    /** Immune to fall and in-wall damage. */
    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // "inWall" is the message id checked for suffocation inside blocks.
        if (source.is(DamageTypeTags.IS_FALL) || source.getMsgId().equals("inWall"))
            return true;
        return super.isInvulnerableTo(level, source);
    }

    // ── Events ──

    /** Switches to phase 2: faster movement, a roar, a push, spore orbs and shrooms. */
    void enterPhaseTwo(ServerLevel level) {
        // Setting phase 2 switches off the half-health hold in hurtServer and makes client
        // particles denser.
        this.entityData.set(DATA_PHASE, 2);
        // ADD_MULTIPLIED_BASE adds 20% of the base value: 0.25 + 0.05 = 0.30.
        applyPhaseTwoSpeed();

        SporeWarden.roar(level, this.getX(), this.getY() + 3.8, this.getZ(), 5f, 0.72f);
        level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, this.getX(), this.getY() + 3.5, this.getZ(),
                90, 2.5, 2.0, 2.5, 0.15);
        level.sendParticles(ParticleTypes.MYCELIUM, this.getX(), this.getY() + 3.5, this.getZ(),
                60, 2.5, 1.5, 2.5, 0.08);

        // Push nearby entities away.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(9, 3, 9),
                other -> other != this && other.isAlive() && !(other instanceof SporeShroom))) {
            Vec3 away = e.position().subtract(this.position()).multiply(1, 0, 1);
            // The push is horizontal only; an entity standing on the boss's exact centre gets
            // pushed along +X instead of dividing by near zero.
            Vec3 dir = away.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : away.normalize();
            e.push(dir.x * 1.4, 0.5, dir.z * 1.4);
            e.syncVelocity = true;
        }

        // Six orbs bursting outward, then three shrooms around the warden.
        Vec3 top = this.position().add(0, 4.4, 0);
        // Six orbs leave the top 60° apart with no jitter.
        for (int i = 0; i < 6; i++) {
            double ang = i * (Math.PI * 2 / 6);
            SporeOrb.spawn(level, this, top,
                    new Vec3(Math.cos(ang) * 0.65, 0.45, Math.sin(ang) * 0.65), 11f, 2);
        }
        for (int i = 0; i < 3; i++) {
            // Three shrooms are placed 120° apart, offset by 0.4 radians, 6.5 blocks out on the
            // boss's own height.
            double ang = i * (Math.PI * 2 / 3) + 0.4;
            Vec3 at = this.position().add(Math.cos(ang) * 6.5, 0.0, Math.sin(ang) * 6.5);
            SporeShroom.sproutNear(level, this, at);
        }
    }

    private void applyPhaseTwoSpeed() {
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        // The modifier is transient and therefore not saved, which is why readAdditionalSaveData
        // applies it again for phase 2.
        if (speed != null) speed.addOrUpdateTransientModifier(new AttributeModifier(PHASE_TWO_SPEED,
                0.2, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // DYING makes hurtServer refuse ordinary damage and plays the held death animation; the
        // bar is forced to 0 because health can no longer change it.
        if (this.level() instanceof ServerLevel server) {
            this.sporefallTicks = 0;
            this.setAction(Action.DYING);
            this.bossEvent.setProgress(0.0f);
            // Only living shrooms within 32 blocks that belongsTo reports as this boss's are
            // removed, each with a puff of spores.
            for (SporeShroom shroom : server.getEntitiesOfClass(SporeShroom.class,
                    this.getBoundingBox().inflate(32), s -> s.isAlive() && s.belongsTo(this))) {
                server.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, shroom.getX(), shroom.getY() + 0.8,
                        shroom.getZ(), 18, 0.4, 0.4, 0.4, 0.05);
                shroom.discard();
            }
        }
    }

    @Override
    protected void tickDeath() {
        // Replaces the superclass death handling. deathTime advances on both sides, but the
        // sounds, particles and removal happen on the server only.
        this.deathTime++;
        if (!(this.level() instanceof ServerLevel level)) return;
        if (this.deathTime == 2)
            SporeWarden.roar(level, this.getX(), this.getY() + 3.5, this.getZ(), 4.0f, 0.55f);
        // Tick 44 gives the collapse: a slam sound, spore burst and mycelium debris.
        if (this.deathTime == 44) {
            level.playSound(null, this.getX(), this.getY(), this.getZ(),
                    SporeWarden.SLAM.get(), this.getSoundSource(), 2.5f, 0.6f);
            level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, this.getX(), this.getY() + 1.5, this.getZ(),
                    80, 2.2, 1.0, 2.2, 0.08);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.MYCELIUM.defaultBlockState()),
                    this.getX(), this.getY() + 0.5, this.getZ(), 40, 2.0, 0.4, 2.0, 0.15);
        }
        // The removed check keeps the event and removal from repeating if ticking continues after
        // tick 80.
        if (this.deathTime >= DEATH_TICKS && !this.isRemoved()) {
            level.broadcastEntityEvent(this, (byte) 60);
            this.remove(RemovalReason.KILLED);
        }
    }

    @Override
    protected int getBaseExperienceReward(ServerLevel level) {
        return 260;
    }

    // ── Boss bar / no-despawn / effect immunity ──

    private Component barName() {
        return Component.translatable(BAR_KEY, this.getDisplayName());
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // bossEvent is final but assigned only after the superclass constructor returns, so a call
        // made during construction finds it null and skips the rename.
        if (this.bossEvent != null) this.bossEvent.setName(barName());
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // The boss bar follows entity tracking: players are added as they start seeing the boss
        // and removed when they stop.
        this.bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossEvent.removePlayer(player);
    }

    @Override
    public boolean removeWhenFarAway(double distSqr) {
        // The boss never despawns because of distance from players.
        return false;
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // These four effects are refused whatever their source; every other effect falls back to
        // the superclass rule.
        if (effect.is(MobEffects.POISON) || effect.is(MobEffects.NAUSEA)
                || effect.is(MobEffects.SLOWNESS) || effect.is(MobEffects.LEVITATION))
            return false;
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
        // Limits how far the head may turn from the body, in degrees.
        return 50;
    }

    // ── Sounds ──

    @Override
    public int getAmbientSoundInterval() {
        return 140;
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return SporeWarden.AMBIENT.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SporeWarden.HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SporeWarden.DEATH.get();
    }

    @Override
    protected float getSoundVolume() {
        return 2.0f;
    }

    @Override
    public float getVoicePitch() {
        // Voice pitch is picked between 0.85 and 1.0 each time a sound plays.
        return 0.85f + this.random.nextFloat() * 0.15f;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Volume 1.2 with a pitch from 0.7 to 0.85, lower than the voice.
        this.playSound(SporeWarden.STEP.get(), 1.2f, 0.7f + this.random.nextFloat() * 0.15f);
    }

    // ── Save data ──

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only the phase is saved; action, sporefall and shield hits start fresh on load.
        output.putInt("Phase", getPhase());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A save with no "Phase" entry loads as phase 1.
        this.entityData.set(DATA_PHASE, input.getIntOr("Phase", 1));
        // A phase-1 boss saved at or below half health gets the pending flag again, so the shift
        // is not lost across a reload.
        if (this.getPhase() >= 2) applyPhaseTwoSpeed();
        else if (this.getHealth() <= this.getMaxHealth() * 0.5f) this.phaseShiftPending = true;
        // The bar name is rebuilt in case the custom name was restored while loading.
        if (this.hasCustomName()) this.bossEvent.setName(barName());
    }
}
