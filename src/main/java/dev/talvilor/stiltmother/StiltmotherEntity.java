/*
 * A multipart boss monster whose body, eight legs, thorax and abdomen are separate hit parts,
 * moved to the body's yawed model positions on every aiStep. A hit on a leg lowers that leg's own
 * health and passes 60% of the damage on to the main health; at zero the leg's bit is set in a
 * synced mask, movement slows, and a stagger or collapse is flagged. In phase one, main health is
 * held at half, and reaching half flags a phase shift. The package-private pending flags are only
 * set here, never cleared. The synced Action picks the GeckoLib animation and how far the body
 * parts drop, and phase, broken legs and leg health are saved with the entity.
 */
package dev.talvilor.stiltmother;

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
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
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
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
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
import net.minecraft.world.entity.monster.spider.CaveSpider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.jspecify.annotations.Nullable;

public class StiltmotherEntity extends Monster implements GeoEntity {

    /**
     * Only the ordinal travels, through DATA_ACTION; COLLAPSE and DYING both count as collapsed in
     * isCollapsed and bodyDrop.
     */
    public enum Action {
        NONE, STAB_LEFT, STAB_RIGHT, SWEEP, SPIT, CRUSH, POUNCE, BROOD,
        STAGGER, COLLAPSE, RISE, SCREECH, DYING;

        /**
         * There are 13 values, so ids 0 to 12 map directly and anything else, such as -1 or 13,
         * falls back to NONE instead of throwing.
         */
        static Action byId(int id) {
            Action[] all = values();
            return id >= 0 && id < all.length ? all[id] : NONE;
        }
    }

    /**
     * Holds the Action ordinal, so client animation and server logic read the same current move.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION =
            SynchedEntityData.defineId(StiltmotherEntity.class, EntityDataSerializers.INT);
    /**
     * Starts at 1 and becomes 2 only through enterPhaseTwo or a loaded save.
     */
    private static final EntityDataAccessor<Integer> DATA_PHASE =
            SynchedEntityData.defineId(StiltmotherEntity.class, EntityDataSerializers.INT);
    /**
     * Bit i set means leg i is broken; for example, legs 0 and 3 broken gives 0b1001, which is 9.
     */
    private static final EntityDataAccessor<Integer> DATA_BROKEN_LEGS =
            SynchedEntityData.defineId(StiltmotherEntity.class, EntityDataSerializers.INT);

    public static final String BAR_KEY = "boss.forsaken_bosses.stiltmother";

    /**
     * With LEG_TRANSFER, a 20-point hit on a leg takes 20 from that leg and 12 from main health.
     */
    public static final float LEG_HEALTH = 45.0F;
    public static final float LEG_TRANSFER = 0.6F;
    /**
     * Ticks a single leg ignores further hits after taking one, counted down in tick.
     */
    static final int LEG_HIT_COOLDOWN = 10;
    /**
     * Blocks the thorax, abdomen and spinneret are lowered while collapsed or dying.
     */
    static final double COLLAPSE_DROP = 3.5;
    public static final int DEATH_TICKS = 70;

    /**
     * Fixed modifier ids let updateSpeed replace the same modifier instead of stacking new ones.
     */
    private static final Identifier BROKEN_LEGS_SPEED = TalviLor.id("stiltmother_broken_legs");
    private static final Identifier PHASE_TWO_SPEED = TalviLor.id("stiltmother_phase_two");
    private static final int ICHOR = 0x6B8F2A;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.stiltmother.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.stiltmother.walk");
    private static final RawAnimation STAB_LEFT = RawAnimation.begin().thenPlay("animation.stiltmother.stab_left");
    private static final RawAnimation STAB_RIGHT = RawAnimation.begin().thenPlay("animation.stiltmother.stab_right");
    private static final RawAnimation SWEEP = RawAnimation.begin().thenPlay("animation.stiltmother.sweep");
    private static final RawAnimation SPIT = RawAnimation.begin().thenPlay("animation.stiltmother.spit");
    private static final RawAnimation CRUSH = RawAnimation.begin().thenPlay("animation.stiltmother.crush");
    /**
     * POUNCE and DEATH hold their last frame, while COLLAPSE plays once and then loops the
     * collapsed pose until the action changes.
     */
    private static final RawAnimation POUNCE = RawAnimation.begin().thenPlayAndHold("animation.stiltmother.pounce");
    private static final RawAnimation BROOD = RawAnimation.begin().thenPlay("animation.stiltmother.brood");
    private static final RawAnimation STAGGER = RawAnimation.begin().thenPlay("animation.stiltmother.stagger");
    private static final RawAnimation COLLAPSE = RawAnimation.begin()
            .thenPlay("animation.stiltmother.collapse")
            .thenLoop("animation.stiltmother.collapsed");
    private static final RawAnimation RISE = RawAnimation.begin().thenPlay("animation.stiltmother.rise");
    private static final RawAnimation SCREECH = RawAnimation.begin().thenPlay("animation.stiltmother.screech");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.stiltmother.death");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final ServerBossEvent bossEvent;

    private final StiltmotherPart thorax;
    private final StiltmotherPart abdomen;
    /**
     * The index is the leg number used by LegRig, legHealth, legCooldown and the broken-leg
     * bitmask.
     */
    private final StiltmotherPart[] legParts = new StiltmotherPart[LegRig.LEGS];
    /**
     * Legs fill slots 0 to 7, the thorax slot 8 and the abdomen slot 9; this order sets the part
     * ids in recreateFromPacket.
     */
    private final StiltmotherPart[] parts;

    private final float[] legHealth = new float[LegRig.LEGS];
    private final int[] legCooldown = new int[LegRig.LEGS];
    /**
     * True only for the length of one super.hurtServer call, so only that damage is clamped by
     * setHealth.
     */
    private boolean holdAtHalf;
    /**
     * Flags only raised in this class; only phaseShiftPending is rebuilt on load.
     */
    boolean phaseShiftPending;
    boolean collapsePending;
    boolean staggerPending;

    public StiltmotherEntity(EntityType<? extends StiltmotherEntity> type, Level level) {
        super(type, level);

        for (int i = 0; i < LegRig.LEGS; i++) {
            legParts[i] = new StiltmotherPart(this, StiltmotherPart.Kind.LEG, i, 1.1F, 2.6F);
            legHealth[i] = LEG_HEALTH;
        }
        thorax = new StiltmotherPart(this, StiltmotherPart.Kind.THORAX, -1, 1.9F, 1.1F);
        abdomen = new StiltmotherPart(this, StiltmotherPart.Kind.ABDOMEN, -1, 2.4F, 1.8F);

        // The legs are created before the thorax and abdomen, which is the same order they are
        // copied into parts.
        parts = new StiltmotherPart[10];
        System.arraycopy(legParts, 0, parts, 0, LegRig.LEGS);
        parts[8] = thorax;
        parts[9] = abdomen;

        // The boss bar gets a random id of its own and a darkened screen; players are added and
        // removed as they start and stop tracking the entity.
        bossEvent = new ServerBossEvent(Mth.createInsecureUUID(random), barName(),
                BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
        bossEvent.setDarkenScreen(true);
    }

    /**
     * With 450 max health, the phase-one floor and phase-shift threshold is 225.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 450.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.ATTACK_DAMAGE, 12.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.STEP_HEIGHT, 2.0);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Priority 1 lets the fight goal run ahead of the idle wander and look goals.
        goalSelector.addGoal(1, new StiltmotherFightGoal(this));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.6));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 16.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ACTION, Action.NONE.ordinal());
        builder.define(DATA_PHASE, 1);
        builder.define(DATA_BROKEN_LEGS, 0);
    }

    public Action getAction() {
        return Action.byId(entityData.get(DATA_ACTION));
    }

    /**
     * Package-private, so only code in this package changes the synced action.
     */
    void setAction(Action action) {
        entityData.set(DATA_ACTION, action.ordinal());
    }

    public int getPhase() {
        return entityData.get(DATA_PHASE);
    }

    public int getBrokenLegMask() {
        return entityData.get(DATA_BROKEN_LEGS);
    }

    public boolean isLegBroken(int leg) {
        return (getBrokenLegMask() & (1 << leg)) != 0;
    }

    public int brokenLegCount() {
        return Integer.bitCount(getBrokenLegMask());
    }

    public boolean isCollapsed() {
        Action action = getAction();
        return action == Action.COLLAPSE || action == Action.DYING;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller, with a 4-tick blend between animations, driven entirely by the synced
        // action.
        controllers.add(new AnimationController<>("main", 4, this::mainAnimation));
    }

    /**
     * NONE picks walk or idle from movement, and every other action maps to one animation;
     * setAndContinue keeps it playing while the action stays the same.
     */
    private PlayState mainAnimation(AnimationTest<StiltmotherEntity> test) {
        return switch (getAction()) {
            case NONE -> test.setAndContinue(test.isMoving() ? WALK : IDLE);
            case STAB_LEFT -> test.setAndContinue(STAB_LEFT);
            case STAB_RIGHT -> test.setAndContinue(STAB_RIGHT);
            case SWEEP -> test.setAndContinue(SWEEP);
            case SPIT -> test.setAndContinue(SPIT);
            case CRUSH -> test.setAndContinue(CRUSH);
            case POUNCE -> test.setAndContinue(POUNCE);
            case BROOD -> test.setAndContinue(BROOD);
            case STAGGER -> test.setAndContinue(STAGGER);
            case COLLAPSE -> test.setAndContinue(COLLAPSE);
            case RISE -> test.setAndContinue(RISE);
            case SCREECH -> test.setAndContinue(SCREECH);
            case DYING -> test.setAndContinue(DEATH);
        };
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // Converts model-space pixel coordinates into world coordinates, rotated by the body yaw.
    public Vec3 modelToWorld(double mx, double my, double mz) {
        // Pixels become blocks at 16 per block, with x mirrored. Example: at yBodyRot 0, theta is
        // 180°, so cos is -1 and sin is 0, and model (16, 32, 16) gives gx -1, gy 2, gz 1, which
        // lands at (X+1, Y+2, Z-1).
        double gx = -mx / 16.0;
        double gy = my / 16.0;
        double gz = mz / 16.0;
        double theta = Math.toRadians(180.0 - yBodyRot);
        double cos = Math.cos(theta);
        double sin = Math.sin(theta);
        return new Vec3(
                getX() + gx * cos + gz * sin,
                getY() + gy,
                getZ() - gx * sin + gz * cos);
    }

    Vec3 modelToWorld(Vec3 model) {
        return modelToWorld(model.x, model.y, model.z);
    }

    /**
     * Vertical offset in blocks subtracted from the body parts; for example, CRUSH lowers them by
     * 2.2.
     */
    double bodyDrop() {
        return switch (getAction()) {
            case CRUSH -> 2.2;
            case COLLAPSE, DYING -> COLLAPSE_DROP;
            case RISE -> 1.75;
            default -> 0.0;
        };
    }

    /**
     * Uses the ankle-foot midpoint only in x and z and puts the part at the entity's feet, so a
     * leg hitbox always stands on the body's ground level, whatever the model height.
     */
    Vec3 legHitboxBase(int leg) {
        Vec3 ankle = LegRig.ankle(leg);
        Vec3 foot = LegRig.foot(leg);
        Vec3 mid = modelToWorld((ankle.x + foot.x) / 2.0, 0.0, (ankle.z + foot.z) / 2.0);
        return new Vec3(mid.x, getY(), mid.z);
    }

    @Override
    public void aiStep() {
        // The parts are placed after super.aiStep so they follow the position the body reached
        // this step.
        super.aiStep();
        updateParts();
    }

    private void updateParts() {
        double drop = bodyDrop();

        for (int i = 0; i < LegRig.LEGS; i++) {
            Vec3 base = legHitboxBase(i);
            // A broken leg's part is parked at the body's own origin; hurtFromPart rejects hits on
            // it anyway.
            placePart(legParts[i], isLegBroken(i) ? position() : base);
        }

        Vec3 thoraxPos = modelToWorld(0.0, 64.0, -5.0);
        Vec3 abdomenPos = modelToWorld(0.0, 66.0, 23.0);
        // Only the thorax and abdomen drop with bodyDrop; the leg parts stay on the ground.
        placePart(thorax, thoraxPos.subtract(0.0, drop, 0.0));
        placePart(abdomen, abdomenPos.subtract(0.0, drop, 0.0));
    }

    // Moves a part while keeping its previous position for interpolation.
    private static void placePart(StiltmotherPart part, Vec3 pos) {
        // The old position must be read before setPos overwrites it, and it is copied into both
        // previous-position pairs so the part moves smoothly from last step's spot.
        Vec3 old = part.position();
        part.setPos(pos.x, pos.y, pos.z);
        part.xo = part.xOld = old.x;
        part.yo = part.yOld = old.y;
        part.zo = part.zOld = old.z;
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return parts;
    }

    /**
     * Client-side part ids are the parent's id plus 1 to 10 in parts order; for example, parent
     * 100 gives legs 101 to 108, thorax 109 and abdomen 110. This matches the order the parts were
     * built in the constructor.
     */
    @Override
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        super.recreateFromPacket(packet);
        for (int i = 0; i < parts.length; i++) {
            parts[i].setId(packet.getId() + i + 1);
        }
    }

    /**
     * The body itself can't be picked, so hits land on the part entities and arrive through
     * hurtFromPart.
     */
    @Override
    public boolean isPickable() {
        return false;
    }

    boolean hurtFromPart(ServerLevel level, StiltmotherPart part, DamageSource source, float damage) {
        if (part.kind != StiltmotherPart.Kind.LEG) {
            // A thorax or abdomen hit doubles while collapsed or dying, so 10 damage becomes 20.
            return hurtServer(level, source, isCollapsed() ? damage * 2.0F : damage);
        }

        int leg = part.leg;
        // Broken legs and legs still on cooldown take nothing and return false.
        if (isLegBroken(leg) || legCooldown[leg] > 0) {
            return false;
        }
        // Repeats the SCREECH/DYING immunity of hurtServer here, so a blocked hit does not also
        // wear down leg health.
        if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && (getAction() == Action.SCREECH || getAction() == Action.DYING)) {
            return false;
        }

        // At most one hit per leg every 10 ticks; at 20 damage per hit, a leg goes 45, 25, 5, then
        // -15 and breaks on the third hit.
        legCooldown[leg] = LEG_HIT_COOLDOWN;
        legHealth[leg] -= damage;

        Vec3 p = part.position().add(0.0, 1.0, 0.0);
        level.sendParticles(new DustParticleOptions(ICHOR, 1.2F), p.x, p.y, p.z, 6, 0.25, 0.4, 0.25, 0.0);
        level.playSound(null, p.x, p.y, p.z, Stiltmother.HURT.get(), getSoundSource(), 0.8F,
                1.3F + random.nextFloat() * 0.2F);

        // The share goes through hurtServer, so the phase-one floor and phase-shift check also
        // apply to it; the leg hit counts as landed even if this returns false.
        hurtServer(level, source, damage * LEG_TRANSFER);

        // If the passed-on damage killed the boss, no leg break follows.
        if (legHealth[leg] <= 0.0F && isAlive()) {
            breakLeg(level, leg);
        }
        return true;
    }

    /**
     * Sets the leg's bit, zeroes its health so the saved tenths never go negative, then plays
     * effects and adjusts speed.
     */
    private void breakLeg(ServerLevel level, int leg) {
        entityData.set(DATA_BROKEN_LEGS, getBrokenLegMask() | (1 << leg));
        legHealth[leg] = 0.0F;

        Vec3 ankle = modelToWorld(LegRig.ankle(leg));
        Vec3 knee = modelToWorld(LegRig.knee(leg));
        // i runs 0 to 4, giving five evenly spaced points from ankle to knee, both ends included.
        for (int i = 0; i <= 4; i++) {
            Vec3 p = ankle.lerp(knee, i / 4.0);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BLACKSTONE.defaultBlockState()),
                    p.x, p.y, p.z, 8, 0.2, 0.2, 0.2, 0.15);
            level.sendParticles(new DustParticleOptions(ICHOR, 1.6F), p.x, p.y, p.z, 4, 0.2, 0.2, 0.2, 0.0);
        }
        level.playSound(null, ankle.x, ankle.y, ankle.z, Stiltmother.LEG_BREAK.get(), getSoundSource(), 2.5F, 0.8F);
        level.playSound(null, getX(), getY() + 4.0, getZ(), Stiltmother.SHRIEK.get(), getSoundSource(), 2.5F, 1.1F);

        updateSpeed();

        // Breaking the 3rd, 5th, 7th or 8th leg flags a collapse; the 1st, 2nd, 4th and 6th flag a
        // stagger.
        int broken = brokenLegCount();
        if (broken == 3 || broken == 5 || broken >= 7) {
            collapsePending = true;
        } else {
            staggerPending = true;
        }
    }

    /**
     * Both modifiers are transient and not saved, which is why readAdditionalSaveData calls this
     * again. Example: base 0.30 with 3 broken legs gives 0.30 × (1 − 0.24) = 0.228; in phase two
     * it becomes 0.30 × (1 − 0.24 + 0.20) = 0.288.
     */
    private void updateSpeed() {
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) {
            return;
        }
        int broken = brokenLegCount();
        if (broken > 0) {
            speed.addOrUpdateTransientModifier(new AttributeModifier(BROKEN_LEGS_SPEED,
                    -0.08 * broken, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        } else {
            speed.removeModifier(BROKEN_LEGS_SPEED);
        }
        // The phase-two boost is only ever added or refreshed here.
        if (getPhase() >= 2) {
            speed.addOrUpdateTransientModifier(new AttributeModifier(PHASE_TWO_SPEED,
                    0.20, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        boolean bypass = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        // SCREECH and DYING block all damage except sources tagged as bypassing invulnerability.
        if (!bypass && (getAction() == Action.SCREECH || getAction() == Action.DYING)) {
            return false;
        }

        // Example in phase one: at 240 health a 30-point hit would leave 210, but setHealth lifts
        // it to 225, which then meets the half threshold and flags the phase shift. Bypassing
        // damage is not clamped.
        holdAtHalf = getPhase() < 2 && !bypass;
        boolean hurt = super.hurtServer(level, source, damage);
        // Reset right away so healing and other setHealth calls outside this hit are never
        // clamped.
        holdAtHalf = false;

        if (hurt && isAlive() && getPhase() < 2 && getHealth() <= getMaxHealth() * 0.5F) {
            phaseShiftPending = true;
        }
        return hurt;
    }

    // While in phase one, damage cannot push health below half.
    @Override
    public void setHealth(float health) {
        if (holdAtHalf) {
            // With 450 max health, any value below 225 becomes 225.
            health = Math.max(health, getMaxHealth() * 0.5F);
        }
        super.setHealth(health);
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // Fall damage and the damage whose message id is inWall are always ignored.
        if (source.is(DamageTypeTags.IS_FALL) || source.getMsgId().equals("inWall")) {
            return true;
        }
        return super.isInvulnerableTo(level, source);
    }

    /**
     * Applies the phase-two speed boost, knocks back nearby players and spawns two brood spiders.
     */
    void enterPhaseTwo(ServerLevel level) {
        entityData.set(DATA_PHASE, 2);
        updateSpeed();

        level.playSound(null, getX(), getY() + 4.0, getZ(), Stiltmother.SHRIEK.get(), getSoundSource(), 5.0F, 0.6F);
        Vec3 body = modelToWorld(0.0, 70.0, 10.0);
        level.sendParticles(new DustParticleOptions(0xD02020, 2.0F), body.x, body.y, body.z, 40, 1.5, 1.0, 1.5, 0.0);

        // Players within 7 blocks of the bounding box, spectators excluded, are pushed 1.4
        // horizontally away from the body and 0.5 up.
        for (Player p : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(7.0), p -> !p.isSpectator())) {
            Vec3 away = new Vec3(p.getX() - getX(), 0.0, p.getZ() - getZ());
            // A player exactly at the body's x/z would give a zero vector that can't be
            // normalized, so they are pushed along +X instead.
            if (away.lengthSqr() < 0.0001) {
                away = new Vec3(1.0, 0.0, 0.0);
            }
            away = away.normalize().scale(1.4);
            p.push(away.x, 0.5, away.z);
            // Marks the player's new velocity to be sent to their client, since players move on
            // their own client.
            p.syncVelocity = true;
        }

        spawnBrood(level, 2);
    }

    /**
     * Counts every cave spider within 24 blocks, not just brood, and caps the total at 6. Example:
     * with 5 alive and count 2, the first spider spawns and the loop stops at alive + 1 = 6. A
     * failed create still uses up one iteration.
     */
    void spawnBrood(ServerLevel level, int count) {
        long alive = level.getEntitiesOfClass(CaveSpider.class, getBoundingBox().inflate(24.0)).size();
        Vec3 spinneret = modelToWorld(0.0, 66.0, 42.0).subtract(0.0, bodyDrop(), 0.0);
        for (int i = 0; i < count && alive + i < 6; i++) {
            CaveSpider spider = EntityTypes.CAVE_SPIDER.create(level, EntitySpawnReason.MOB_SUMMONED);
            if (spider == null) {
                continue;
            }
            spider.snapTo(spinneret.x + (random.nextDouble() - 0.5), spinneret.y,
                    spinneret.z + (random.nextDouble() - 0.5), random.nextFloat() * 360.0F, 0.0F);
            // The spiders share the boss's current target, which may be null.
            spider.setTarget(getTarget());
            level.addFreshEntity(spider);
        }
        // The web particles play even when no spider spawned.
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COBWEB.defaultBlockState()),
                spinneret.x, spinneret.y, spinneret.z, 20, 0.5, 0.5, 0.5, 0.1);
    }

    @Override
    public void tick() {
        super.tick();
        // Runs on both sides every tick; a cooldown of 10 lets the leg take hits again after 10
        // ticks.
        for (int i = 0; i < LegRig.LEGS; i++) {
            if (legCooldown[i] > 0) {
                legCooldown[i]--;
            }
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Kept in step with health on each server AI step; phase one never drops it below 0.5
        // except through bypassing damage.
        bossEvent.setProgress(getHealth() / getMaxHealth());
    }

    @Override
    public void die(DamageSource source) {
        // DYING is set after super.die and only on the server, and it syncs; it blocks further
        // damage, plays DEATH and keeps the body dropped.
        super.die(source);
        if (!level().isClientSide()) {
            setAction(Action.DYING);
            bossEvent.setProgress(0.0F);
        }
    }

    @Override
    protected void tickDeath() {
        // Replaces the base death timing; the client only counts deathTime. At tick 14 a thud and
        // ground dust, at 30 and 42 cracks, and at DEATH_TICKS the entity is removed.
        deathTime++;
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        if (deathTime == 14) {
            // Samples the block half a block below the feet, so the dust matches the ground the
            // body falls on.
            BlockState ground = level.getBlockState(BlockPos.containing(getX(), getY() - 0.5, getZ()));
            if (!ground.isAir()) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        getX(), getY() + 0.2, getZ(), 50, 2.0, 0.2, 2.0, 0.15);
            }
            level.playSound(null, getX(), getY(), getZ(), Stiltmother.THUD.get(), getSoundSource(), 3.0F, 0.6F);
        }
        if (deathTime == 30 || deathTime == 42) {
            level.playSound(null, getX(), getY() + 1.0, getZ(), Stiltmother.LEG_BREAK.get(),
                    getSoundSource(), 1.5F, 1.3F);
        }
        // The isRemoved check keeps the final event and removal from repeating.
        if (deathTime >= DEATH_TICKS && !isRemoved()) {
            level.broadcastEntityEvent(this, (byte) 60);
            remove(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    protected int getBaseExperienceReward(ServerLevel level) {
        return 160;
    }

    private Component barName() {
        return Component.translatable(BAR_KEY, getDisplayName());
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // bossEvent is final but only assigned after super(type, level) returns, so a call made
        // before that point would see null.
        if (bossEvent != null) {
            bossEvent.setName(barName());
        }
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // The boss bar follows entity tracking, so only players who can see the entity get the
        // bar.
        bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossEvent.removePlayer(player);
    }

    @Override
    public void makeStuckInBlock(BlockState state, Vec3 speedMultiplier) {
        // Cobwebs, like those the brood particles imitate, never slow the boss; other blocks keep
        // the normal behaviour.
        if (!state.is(Blocks.COBWEB)) {
            super.makeStuckInBlock(state, speedMultiplier);
        }
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Poison is always rejected, whatever its source.
        if (effect.is(MobEffects.POISON)) {
            return false;
        }
        return super.canBeAffected(effect);
    }

    @Override
    public boolean removeWhenFarAway(double distSqr) {
        // Never despawns, whatever the distance.
        return false;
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
    public int getAmbientSoundInterval() {
        // At least 140 ticks between ambient sounds.
        return 140;
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return Stiltmother.AMBIENT.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return Stiltmother.HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return Stiltmother.DEATH.get();
    }

    @Override
    protected float getSoundVolume() {
        return 2.0F;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(Stiltmother.STEP.get(), 0.9F, 0.7F + random.nextFloat() * 0.2F);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // The action, leg cooldowns and the stagger and collapse flags are not saved.
        output.putInt("Phase", getPhase());
        output.putInt("BrokenLegs", getBrokenLegMask());
        // Leg health is stored in tenths.
        for (int i = 0; i < LegRig.LEGS; i++) {
            output.putInt("LegHealth" + i, Math.round(legHealth[i] * 10.0F));
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Missing keys default to phase 1, no broken legs and full leg health, since 450 tenths is
        // 45.0.
        entityData.set(DATA_PHASE, input.getIntOr("Phase", 1));
        entityData.set(DATA_BROKEN_LEGS, input.getIntOr("BrokenLegs", 0));
        for (int i = 0; i < LegRig.LEGS; i++) {
            legHealth[i] = input.getIntOr("LegHealth" + i, Math.round(LEG_HEALTH * 10.0F)) / 10.0F;
        }
        // Re-applies the transient speed modifiers, which are not saved, from the loaded phase and
        // mask.
        updateSpeed();
        // A save made at or below half health in phase one raises the phase-shift flag again,
        // since the flag itself is not stored.
        if (getPhase() < 2 && getHealth() <= getMaxHealth() * 0.5F) {
            phaseShiftPending = true;
        }
        if (hasCustomName()) {
            // Rebuilds the bar title so it uses the loaded custom name.
            bossEvent.setName(barName());
        }
    }
}
