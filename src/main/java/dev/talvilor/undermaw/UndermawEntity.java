/*
 * Implements a giant burrowing worm boss as a host entity with sixteen collider parts: one head
 * part and fifteen body segments, whose positions are sampled each tick from a trail the head
 * writes. aiStep drives the per-tick flow on both sides. It turns the head (server only), records
 * the head into the trail, shifts current segment data into the previous-tick arrays, resamples,
 * recomputes which points sit in solid blocks, then moves the colliders. Three synced values
 * (action, phase, held entity id) carry combat state to clients, where the action picks the jaw
 * animation and gates damage. All damage, whether to the host or a part, funnels through
 * hurtFromPart, which applies gates, caps and multipliers before the vanilla hurt path and holds
 * health at half until phase 2. Death is a scripted 130-tick thrash, dive and burrow run by
 * tickDeath before removal.
 */
package dev.talvilor.undermaw;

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
import net.minecraft.core.particles.BlockParticleOption;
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
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.jspecify.annotations.Nullable;

/**
 * The Undermaw, a giant burrowing worm. The head writes its position into a {@link WormBody.Trail}
 * every tick and the 15 body segments are sampled along that trail, each carrying its own collider
 * part.
 *
 * <p>The entity runs with {@code noPhysics} and no gravity. The client rebuilds the trail locally
 * from the synced head position (laying a coil on the very first frame).
 */
public class UndermawEntity extends Monster implements GeoEntity {
    // --- Combat intent (synced; the animation controller reads this) -------------------------------
    public enum Action {
        /**
         * setAction stores ordinals, so NONE must stay first as the synced default, and inserting
         * or reordering constants changes which action a stored id maps to.
         */
        NONE,
        ERUPT_WARN,
        ERUPT,
        BREACH_WARN,
        BREACH,
        REAR,
        LUNGE_WINDUP,
        LUNGE,
        SPIT,
        COIL,
        CRUSH,
        TREMOR,
        SINKHOLE,
        SPINES,
        CATCH,
        DEVOUR,
        SNATCH,
        STUNNED,
        EMERGE,
        ROAR,
        DYING;

        /**
         * Maps a synced ordinal back to a constant; any id outside the range, negative or too
         * large, falls back to NONE rather than throwing.
         */
        static Action byId(int id) {
            Action[] values = values();
            return id >= 0 && id < values.length ? values[id] : NONE;
        }

        /**
         * hurtFromPart consults this list for the open-maw weak-point bonus on head hits; it is
         * separate from the jaw animation switch, which only decides what the model shows.
         */
        public boolean jawsOpen() {
            return this == ERUPT || this == LUNGE_WINDUP || this == SPIT || this == ROAR
                    || this == STUNNED || this == CRUSH || this == BREACH || this == EMERGE;
        }
    }

    /**
     * Holds the Action ordinal; written only through setAction and read through getAction.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION = SynchedEntityData
            .defineId(UndermawEntity.class, EntityDataSerializers.INT);
    /**
     * Fight phase: 1 until enterPhaseTwo writes 2; it is the only combat value saved to disk,
     * under "Phase".
     */
    private static final EntityDataAccessor<Integer> DATA_PHASE = SynchedEntityData
            .defineId(UndermawEntity.class, EntityDataSerializers.INT);
    /** Entity id of the creature currently in the maw, -1 when empty. */
    private static final EntityDataAccessor<Integer> DATA_HELD = SynchedEntityData
            .defineId(UndermawEntity.class, EntityDataSerializers.INT);

    /**
     * Translation key for the boss bar title; barName passes the display name as its argument.
     */
    public static final String BAR_KEY = "boss.forsaken_bosses.undermaw";

    // --- Balance ----------------------------------------------------------------------------
    /** Damage multiplier for body segments. */
    public static final float BODY_ARMOUR = 0.55f;
    /** Body segment multiplier from phase 2 on. */
    public static final float BODY_ARMOUR_SHED = 0.75f;
    /** Damage multiplier for the tail. */
    public static final float TAIL = 0.8f;
    /** Bonus for hitting the head while the jaws are open. */
    public static final float MAW_WEAK_POINT = 1.6f;
    /** Cap for an explosion while neither buried nor braced (first hit per blast only). */
    public static final float MAX_BLAST = 14f;
    /** Damage caps for mace smashes and spear hits. */
    public static final float MAX_SMASH = 26f;
    /**
     * Applied with Math.min before the part multipliers, so a 30-damage spear hit becomes 20, then
     * 11 on a phase-1 body segment.
     */
    public static final float MAX_LANCE = 20f;
    /** Explosion multiplier while buried or braced. */
    public static final float EARTH_SHIELD = 0.25f;
    /** Length of the death sequence. */
    public static final int DEATH_TICKS = 130;

    // --- Animation --------------------------------------------------------------------------
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.undermaw.idle");
    /**
     * Played once and held on its last frame for as long as an open-jaw action lasts.
     */
    private static final RawAnimation OPEN = RawAnimation.begin().thenPlayAndHold("animation.undermaw.open");
    private static final RawAnimation BITE = RawAnimation.begin().thenPlay("animation.undermaw.bite");
    private static final RawAnimation ROAR = RawAnimation.begin().thenPlay("animation.undermaw.roar");
    private static final RawAnimation SPIT = RawAnimation.begin().thenPlay("animation.undermaw.spit");
    private static final RawAnimation CHEW = RawAnimation.begin().thenLoop("animation.undermaw.chew");
    /**
     * Held on its final pose, so the model stays in the death pose until removal.
     */
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.undermaw.death");

    /**
     * GeckoLib's per-entity animation state, handed out by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Boss bar shown to every player tracking the entity; its colour, name and progress are
     * updated on phase change, rename, load and each server AI step.
     */
    private final ServerBossEvent bossEvent;
    /**
     * Index 0 is the head part and index i+1 the collider for segment i; getParts exposes this
     * same array and recreateFromPacket numbers the ids in this order.
     */
    private final UndermawPart[] parts;

    /** The body: a position trail the head writes and the segments sample (see {@link WormBody.Trail}). */
    final WormBody.Trail trail = new WormBody.Trail();
    /** Current and previous-tick segment data for render interpolation (positions and forward dirs). */
    final Vec3[] segments = new Vec3[WormBody.SEGMENTS];
    /**
     * Forward direction of each segment as produced by the trail sample; null until the first
     * sample.
     */
    final Vec3[] segmentDirs = new Vec3[WormBody.SEGMENTS];
    /**
     * Previous-tick copies that sampleBody interpolates from; null until aiStep or resetBody fills
     * them.
     */
    private final Vec3[] segmentsO = new Vec3[WormBody.SEGMENTS];
    private final Vec3[] segmentDirsO = new Vec3[WormBody.SEGMENTS];

    /** Whether each segment sits inside a solid block. */
    private final boolean[] buried = new boolean[WormBody.SEGMENTS];
    /**
     * Whether the block containing the head centre is solid, refreshed every aiStep; it triggers
     * the explosion reduction and the burrowing dust.
     */
    private boolean headBuried;

    /** Point the head turns toward; when null it faces along its motion. */
    @Nullable
    Vec3 faceAt;

    /** While set, {@code setHealth} won't let health drop below half. */
    private boolean holdAtHalf;
    /** Set when health falls to half before phase 2. */
    boolean phaseShiftPending;
    /** Counts down each server tick; while positive, explosions are cut to a quarter. */
    int bracedTicks;
    /** Tick of the last explosion hit, so each blast counts only once. */
    private int lastBlastTick = -100;
    /** Who set off the last explosion (or the nearest player if nobody did). */
    @Nullable
    LivingEntity retaliateAgainst;
    /** The last entity that hit it with a spear. */
    @Nullable
    LivingEntity lanceRiposte;
    /** Tick of the last projectile hit from more than 14 blocks away. */
    int lastSniped = -1_000;
    /** Damage taken to the head while something is held; reset by {@link #hold}. */
    float gagDamage;

    /** Death sequence clock. */
    private int deathTicks;

    /** The combat brain — created in {@link #registerGoals}. */
    UndermawFightGoal fightGoal;

    public UndermawEntity(EntityType<? extends UndermawEntity> type, Level level) {
        super(type, level);
        // Head (index -1) is part 0; the 15 segments follow.
        parts = new UndermawPart[16];
        parts[0] = new UndermawPart(this, -1);
        for (int i = 0; i < WormBody.SEGMENTS; i++) {
            parts[i + 1] = new UndermawPart(this, i);
        }
        // noPhysics lets the body pass through terrain, which is how it burrows; aiStep sets it
        // again every tick.
        this.noPhysics = true;
        this.setNoGravity(true);
        // The bar id is drawn from the entity's own random source; the bar starts yellow and
        // enterPhaseTwo turns it red.
        this.bossEvent = new ServerBossEvent(Mth.createInsecureUUID(this.random), this.barName(),
                BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.PROGRESS);
        this.bossEvent.setDarkenScreen(true);
        // The same 400 is returned by getBaseExperienceReward.
        this.xpReward = 400;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // With 900 maximum health, the phase-1 floor enforced by setHealth is 450.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 900.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.ATTACK_DAMAGE, 18.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.ARMOR, 14.0)
                .add(Attributes.ARMOR_TOUGHNESS, 8.0);
    }

    @Override
    protected void registerGoals() {
        // All combat behaviour lives in UndermawFightGoal.
        this.fightGoal = new UndermawFightGoal(this);
        // The fight goal is the only movement goal registered.
        this.goalSelector.addGoal(1, this.fightGoal);
        // Retaliation against whoever hurt it comes first; failing that, the nearest player is
        // targeted, and the final false means no line of sight is required.
        this.targetSelector.addGoal(1, new LongRangeHurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults are NONE (ordinal 0), phase 1 and an empty maw (-1).
        builder.define(DATA_ACTION, 0);
        builder.define(DATA_PHASE, 1);
        builder.define(DATA_HELD, -1);
    }

    // --- Synced state ---------------------------------------------------------------------------
    public Action getAction() {
        // Works on either side; the client sees whatever action the server last set.
        return Action.byId(this.entityData.get(DATA_ACTION));
    }

    void setAction(Action action) {
        // Stores the ordinal, so Action.byId on the reading side relies on the same enum order.
        this.entityData.set(DATA_ACTION, action.ordinal());
    }

    public int getPhase() {
        return this.entityData.get(DATA_PHASE);
    }

    // --- Animation ------------------------------------------------------------------------------
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The 4 is the transition length in ticks, so a change of action blends into the next clip
        // instead of cutting.
        controllers.add(new AnimationController<>("jaws", 4, this::jawAnimation));
    }

    /**
     * Chooses a clip purely from the synced action, so the client animates without any combat
     * logic of its own; any action not listed, including NONE, REAR, COIL and TREMOR, loops the
     * idle clip.
     */
    private PlayState jawAnimation(AnimationTest<UndermawEntity> test) {
        return switch (this.getAction()) {
            case ERUPT, BREACH, LUNGE_WINDUP, CRUSH, SNATCH, STUNNED, EMERGE -> test.setAndContinue(OPEN);
            case LUNGE, CATCH -> test.setAndContinue(BITE);
            case SPIT -> test.setAndContinue(SPIT);
            case DEVOUR -> test.setAndContinue(CHEW);
            case ROAR -> test.setAndContinue(ROAR);
            case DYING -> test.setAndContinue(DEATH);
            default -> test.setAndContinue(IDLE);
        };
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    // --- Anatomy ----------------------------------------------------------------------------------
    /** The head's centre, raised above the entity position. */
    public Vec3 head() {
        // 1.875 blocks above the feet; sampleBody adds the same offset to the interpolated
        // position, so the two must change together.
        return this.position().add(0, 1.875, 0);
    }

    public Vec3 lookDir() {
        // Unit vector built from the current pitch and yaw, which faceTowards sets on the server.
        return Vec3.directionFromRotation(this.getXRot(), this.getYRot());
    }

    /** Where the gape opens, in front of the head. */
    public Vec3 maw() {
        // 1.75 blocks ahead of the head centre along the look direction; held victims are pinned
        // here and weak-point effects appear here.
        return this.head().add(this.lookDir().scale(1.75));
    }

    public Vec3 segment(int i) {
        // Falls back to the head centre before the first sample fills the array, so callers never
        // get null.
        return this.segments[i] == null ? this.head() : this.segments[i];
    }

    public boolean isHeadBuried() {
        return this.headBuried;
    }

    public boolean isPartBuried(int index) {
        // Index -1 means the head, matching the part numbering; any other index must lie in 0 to
        // 14.
        return index == -1 ? this.headBuried : this.buried[index];
    }

    /**
     * Linearly interpolated segment points and forward directions for the given tick delta, written
     * into caller-provided buffers. A segment that moved more than 8 blocks in one tick snaps
     * rather than sliding.
     */
    public void sampleBody(float partialTicks, Vec3[] pos, @Nullable Vec3[] dirs) {
        // Either array still being null means aiStep has not yet produced two sets of samples, so
        // there is nothing to interpolate between.
        if (this.segments[0] == null || this.segmentsO[0] == null) {
            // Before the first tick: sample the trail at the interpolated head. On tick 0 the trail
            // is laid as a coil, otherwise as a straight line behind the head's facing.
            Vec3 headNow = new Vec3(Mth.lerp(partialTicks, this.xo, this.getX()),
                    Mth.lerp(partialTicks, this.yo, this.getY()) + 1.875,
                    Mth.lerp(partialTicks, this.zo, this.getZ()));
            // Only an empty trail is laid here; once aiStep has recorded positions, it takes over.
            if (this.trail.isEmpty()) {
                if (this.tickCount == 0) {
                    this.trail.coil(headNow);
                } else {
                    this.trail.reset(headNow, this.lookDir().scale(-1));
                }
            }
            this.trail.sample(headNow, pos, dirs);
            return;
        }
        // The loop writes 15 entries, so both buffers must hold at least 15. Example: a segment at
        // (0,0,0) last tick and (2,0,0) now gives (1,0,0) at half a tick; a jump to (10,0,0) has
        // squared distance 100, over 64, and snaps straight there.
        for (int i = 0; i < WormBody.SEGMENTS; i++) {
            Vec3 from = this.segmentsO[i];
            Vec3 to = this.segments[i];
            pos[i] = from.distanceToSqr(to) > 64 ? to : from.lerp(to, partialTicks);
            if (dirs != null) {
                Vec3 d = this.segmentDirsO[i].lerp(this.segmentDirs[i], partialTicks);
                // Two nearly opposite directions can average to almost zero; then the current
                // direction is used instead of normalising a near-zero vector.
                dirs[i] = d.lengthSqr() < 1.0e-6 ? this.segmentDirs[i] : d.normalize();
            }
        }
    }

    /** Re-lay the body behind the head along {@code tailward}. */
    void resetBody(Vec3 tailward) {
        // Re-lays the trail from the head, resamples, and copies the result into the previous-tick
        // arrays, so the next frame does not interpolate from the old body position.
        this.trail.reset(this.head(), tailward);
        this.trail.sample(this.head(), this.segments, this.segmentDirs);
        System.arraycopy(this.segments, 0, this.segmentsO, 0, WormBody.SEGMENTS);
        System.arraycopy(this.segmentDirs, 0, this.segmentDirsO, 0, WormBody.SEGMENTS);
    }

    /**
     * Air and blocks without a collision shape, such as tall grass, count as open; this decides
     * both the buried flags and where dust appears.
     */
    public static boolean solid(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return !state.isAir() && !state.getCollisionShape(level, pos).isEmpty();
    }

    // --- Movement particular -------------------------------------------------------------------------
    @Override
    public void travel(Vec3 input) {
        // No ground movement: just apply the set velocity, also during the death sequence.
        if (this.isAlive() || this.getAction() == Action.DYING) {
            // The vanilla travel logic is bypassed entirely, so movement speed, friction and input
            // play no part; whatever velocity was set is applied as-is by move.
            this.move(MoverType.SELF, this.getDeltaMovement());
        }
    }

    @Override
    public void aiStep() {
        // Reasserted every tick, so anything that cleared it cannot bring back terrain collision.
        this.noPhysics = true;
        super.aiStep();

        Level level = this.level();
        if (!level.isClientSide()) {
            // Rotation is only computed on the server; the client receives the result through
            // normal rotation syncing.
            this.faceTowards();
        }

        // Write the head's fresh position into the trail, then sample every segment out of it.
        Vec3 h = this.head();
        if (this.trail.isEmpty()) {
            // An empty trail, as after loading from disk, is first laid straight behind the head
            // so recording has a line to extend.
            this.trail.reset(h, this.lookDir().scale(-1));
        }
        this.trail.record(h);
        // Shifting before resampling keeps the previous-tick arrays exactly one tick behind; on
        // the very first tick there is nothing to shift yet.
        if (this.segments[0] != null) {
            System.arraycopy(this.segments, 0, this.segmentsO, 0, WormBody.SEGMENTS);
            System.arraycopy(this.segmentDirs, 0, this.segmentDirsO, 0, WormBody.SEGMENTS);
        }
        this.trail.sample(h, this.segments, this.segmentDirs);
        // After the very first sample, the previous-tick arrays receive the same data, so the
        // first interpolated frame shows no motion.
        if (this.segmentsO[0] == null) {
            System.arraycopy(this.segments, 0, this.segmentsO, 0, WormBody.SEGMENTS);
            System.arraycopy(this.segmentDirs, 0, this.segmentDirsO, 0, WormBody.SEGMENTS);
        }

        // BlockPos.containing floors each coordinate, so a point at y = 63.9 tests block 63.
        this.headBuried = solid(level, BlockPos.containing(h));
        for (int i = 0; i < WormBody.SEGMENTS; i++) {
            this.buried[i] = solid(level, BlockPos.containing(this.segments[i]));
        }

        // Part colliders follow their points on both sides.
        this.moveParts();

        // The client stops after visuals; counters, cooldowns and the held victim are only
        // advanced on the server.
        if (level.isClientSide()) {
            this.clientEffects();
            return;
        }

        // --- Server-side rules.
        if (this.bracedTicks > 0) {
            // Counts down to zero and stops there; while above zero, explosion damage is
            // quartered.
            this.bracedTicks--;
        }
        for (UndermawPart part : this.parts) {
            if (part.cooldown > 0) {
                // Each accepted hit sets a part's cooldown to 10, so one part takes at most one
                // non-bypassing hit per ten ticks.
                part.cooldown--;
            }
        }
        // Runs every server tick, so a held victim is re-pinned to the maw as the head moves.
        this.tickHeld((ServerLevel) level);
    }

    /** Turn the head toward its facing target (or its heading). */
    private void faceTowards() {
        // Faces faceAt when it is set, otherwise its own velocity; below 0.05 blocks per tick the
        // rotation is left as it is.
        Vec3 dir;
        if (this.faceAt != null) {
            dir = this.faceAt.subtract(this.head());
        } else {
            dir = this.getDeltaMovement();
            if (dir.lengthSqr() < 0.0025) {
                return;
            }
        }
        // A faceAt point within 0.01 blocks of the head gives no usable direction and is skipped
        // too.
        if (dir.lengthSqr() < 1.0e-4) {
            return;
        }
        // Minecraft yaw is measured from south: a direction of (0,0,1) gives atan2(1,0) = 90
        // degrees, minus 90, so yaw 0; (1,0,0) gives -90.
        float yaw = (float) (Mth.atan2(dir.z, dir.x) * Mth.RAD_TO_DEG) - 90f;
        // Pitch is negative when looking up: a direction of (1,1,0) gives -atan2(1,1) = -45
        // degrees.
        float pitch = (float) (-Mth.atan2(dir.y, Math.sqrt(dir.x * dir.x + dir.z * dir.z)) * Mth.RAD_TO_DEG);

        final float turn = 0.35f;
        // Each tick closes 35% of the remaining angle, the short way round: turning from yaw 0
        // toward 90 reaches 31.5 after one tick and about 52 after two. Pitch is then clamped to
        // 85 degrees either way.
        this.setYRot(Mth.rotLerp(turn, this.getYRot(), yaw));
        this.setXRot(Mth.clamp(Mth.rotLerp(turn, this.getXRot(), pitch), -85, 85));
        // Body and head yaw are kept equal to the facing, so no separate body or head turn is
        // applied.
        this.yBodyRot = this.getYRot();
        this.yHeadRot = this.getYRot();
    }

    private void moveParts() {
        // The head part goes on the head centre and part i+1 on segment i, matching the array
        // layout built in the constructor.
        place(this.parts[0], this.head());
        for (int i = 0; i < WormBody.SEGMENTS; i++) {
            place(this.parts[i + 1], this.segments[i]);
        }
    }

    private static void place(UndermawPart part, Vec3 centre) {
        Vec3 old = part.position();
        // Points are segment centres; the collider's feet go just under the centre.
        part.setPos(centre.x, centre.y - part.radius() * 0.95, centre.z);
        // Both previous-position fields get the pre-move position, so the renderer interpolates
        // from the part's last spot and its movement spans exactly one tick's change.
        part.xo = old.x;
        part.yo = old.y;
        part.zo = old.z;
        part.xOld = old.x;
        part.yOld = old.y;
        part.zOld = old.z;
    }

    // --- Effects --------------------------------------------------------------------------------
    private void clientEffects() {
        Level level = this.level();
        // Shows nothing once dead, except while the death sequence is still playing.
        if (!this.isAlive() && this.getAction() != Action.DYING) {
            return;
        }
        // Dust where the body crosses the ground surface.
        boolean before = this.headBuried;
        Vec3 prev = this.head();
        for (int i = 0; i < WormBody.SEGMENTS; i++) {
            boolean now = this.buried[i];
            if (now != before && this.random.nextInt(3) == 0) {
                // Dust appears midway between the two points, textured from the block half a block
                // below, or the one under that if it is air; if both are air, nothing spawns.
                Vec3 p = prev.lerp(this.segments[i], 0.5);
                BlockPos ground = BlockPos.containing(p.x, p.y - 0.5, p.z);
                BlockState state = level.getBlockState(ground);
                if (state.isAir()) {
                    state = level.getBlockState(ground.below());
                }
                if (!state.isAir()) {
                    for (int k = 0; k < 3; k++) {
                        // Spread scales with the segment radius from WormBody.RADIUS, so thicker
                        // segments throw a wider spray.
                        level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state),
                                p.x + this.random.nextGaussian() * WormBody.RADIUS[i], p.y,
                                p.z + this.random.nextGaussian() * WormBody.RADIUS[i], 0, 0.3, 0);
                    }
                }
            }
            before = now;
            prev = this.segments[i];
        }
        // Only while the head is buried and moving faster than 0.1 blocks per tick, with a
        // one-in-two chance each tick.
        if (this.headBuried && this.getDeltaMovement().lengthSqr() > 0.01 && this.random.nextInt(2) == 0) {
            // Dust bursts pop up ABOVE it: step up through the stone until there's air again.
            BlockPos.MutableBlockPos p = BlockPos.containing(this.head()).mutable();
            // Climbs at most nine blocks; the first non-solid block ends the search whether or not
            // dust spawned, and a head buried deeper than that shows nothing.
            for (int up = 0; up < 9; up++) {
                p.move(0, 1, 0);
                if (!solid(level, p)) {
                    BlockState below = level.getBlockState(p.below());
                    if (!below.isAir()) {
                        double x = p.getX() + 0.5 + this.random.nextGaussian();
                        double z = p.getZ() + 0.5 + this.random.nextGaussian();
                        level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, below),
                                x, p.getY() + 0.1, z, 0, 0.15, 0);
                        // One burst in four also gets a slow smoke puff.
                        if (this.random.nextInt(4) == 0) {
                            level.addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                                    x, p.getY(), z, 0, 0.01, 0);
                        }
                    }
                    break;
                }
            }
        }
    }

    // --- Held (the maw's content) --------------------------------------------------------------------
    /** Entity currently sitting in the maw, if any. */
    public @Nullable LivingEntity held() {
        // An id of -1, an entity not loaded in this level, or one that is not a LivingEntity all
        // read as an empty maw.
        int id = this.entityData.get(DATA_HELD);
        return id < 0 ? null : this.level().getEntity(id) instanceof LivingEntity e ? e : null;
    }

    void hold(@Nullable LivingEntity victim) {
        // Every call, including a release with null, resets gagDamage, so the count only ever
        // covers the current victim.
        this.entityData.set(DATA_HELD, victim == null ? -1 : victim.getId());
        this.gagDamage = 0f;
    }

    /** Keeps the caught victim in the maw; lets go if it died or is a creative/spectator player. */
    private void tickHeld(ServerLevel level) {
        LivingEntity victim = this.held();
        if (victim == null) {
            return;
        }
        // Release is checked before pinning; the victim is dropped where it is, with none of the
        // throw that spitOut gives.
        if (!victim.isAlive() || (victim instanceof Player p && (p.isCreative() || p.isSpectator()))) {
            this.hold(null);
            return;
        }
        // Pin the victim centred in the maw.
        Vec3 m = this.maw().subtract(0, victim.getBbHeight() * 0.5, 0);
        if (victim instanceof ServerPlayer player) {
            // Players are moved through their connection so their client is told of the new
            // position; other living entities are simply teleported.
            player.connection.teleport(m.x, m.y, m.z, player.getYRot(), player.getXRot());
        } else {
            victim.teleportTo(m.x, m.y, m.z);
        }
        // Clearing velocity and fall distance every tick stops the victim drifting out of the maw
        // and keeps fall distance from building up while held.
        victim.setDeltaMovement(Vec3.ZERO);
        victim.resetFallDistance();
    }

    /** Spits the caught victim out along the horizontal look direction with the given force. */
    void spitOut(ServerLevel level, double force, boolean slowFall) {
        LivingEntity victim = this.held();
        // The maw is cleared before the null check, so a call with nothing held still resets the
        // held id and gagDamage.
        this.hold(null);
        if (victim == null) {
            return;
        }
        // Only the horizontal part of the look direction is kept; when the head points straight up
        // or down, that part vanishes and +x is used instead.
        Vec3 dir = this.lookDir().multiply(1, 0, 1);
        dir = dir.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : dir.normalize();
        // Example with force 0.6: a horizontal speed of 0.6 along the facing and a vertical speed
        // of 0.5 + 0.18 = 0.68.
        victim.setDeltaMovement(dir.x * force, 0.5 + force * 0.3, dir.z * force);
        // Flags the new velocity so it is sent to clients.
        victim.syncVelocity = true;
        victim.resetFallDistance();
        if (slowFall) {
            // Slow falling for 100 ticks at the lowest level.
            victim.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 100, 0));
        }
        level.sendParticles(ParticleTypes.SPLASH, victim.getX(), victim.getY(0.5), victim.getZ(), 20, 0.4, 0.4, 0.4, 0.2);
        level.playSound(null, victim.getX(), victim.getY(), victim.getZ(), Undermaw.SPIT_SOUND.get(), this.getSoundSource(), 1.6f, 0.6f);
    }

    // --- Multipart plumbing -----------------------------------------------------------------------
    @Override
    public boolean isPickable() {
        // The boss itself is never targeted — only its parts are (see getParts()).
        return false;
    }

    @Override
    public boolean isPushable() {
        // Other entities cannot shove the host.
        return false;
    }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity other) {
        // The host box never acts as a solid for other entities.
        return false;
    }

    @Override
    public void push(Entity other) {
        // No collision pushing.
    }

    // --- Damage ---------------------------------------------------------------------------------
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Direct hit on the host: no part was struck.
        return this.hurtFromPart(level, null, source, damage);
    }

    /**
     * The action and cooldown gates return false before anything changes; then come caps,
     * multipliers and the vanilla hurt. Example in phase 1 with 20 damage: a head or partless hit
     * with jaws open becomes 32, a body segment hit becomes 11, and 16.5 while stunned.
     */
    boolean hurtFromPart(ServerLevel level, @Nullable UndermawPart part, DamageSource source, float damage) {
        // Invulnerability-bypassing damage skips the gates and caps below.
        boolean bypass = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        // No damage while roaring, emerging or dying.
        Action action = this.getAction();
        if (!bypass && (action == Action.ROAR || action == Action.DYING || action == Action.EMERGE)) {
            return false;
        }
        // Per-part cooldown.
        if (!bypass && part != null && part.cooldown > 0) {
            return false;
        }

        Entity attacker = source.getEntity();
        float dmg = damage;

        // Its own explosions never hurt it.
        if (attacker == this && source.is(DamageTypeTags.IS_EXPLOSION)) {
            // Checked before the bypass flag matters, so even a bypassing self-inflicted explosion
            // is refused.
            return false;
        }

        // Explosions count once per tick; cut while buried or braced, capped otherwise.
        if (!bypass && source.is(DamageTypeTags.IS_EXPLOSION)) {
            // An explosion can reach several colliders in the same tick; only the first hit that
            // tick counts, and later ones return false.
            if (this.tickCount == this.lastBlastTick) {
                return false;
            }
            this.lastBlastTick = this.tickCount;
            // Example: a 30-damage blast becomes 7.5 while buried or braced and 14 otherwise; a
            // hit with no part can then still get the open-jaw bonus.
            if (this.headBuried || this.bracedTicks > 0) {
                dmg *= EARTH_SHIELD;
                level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                        this.getX(), this.getY() + 2, this.getZ(), 12, 1.5, 1.0, 1.5, 0.02);
            } else {
                dmg = Math.min(dmg, MAX_BLAST);
            }
            // Remember who set it off (or the nearest player).
            this.retaliateAgainst = attacker instanceof LivingEntity l ? l
                    : level.getNearestPlayer(this, 32.0);
        }
        // Mace smashes are capped.
        if (!bypass && attacker instanceof LivingEntity smasher
                && (source.is(DamageTypes.MACE_SMASH)
                    || (smasher.fallDistance > 1.5 && source.getWeaponItem() != null
                        && source.getWeaponItem().is(Items.MACE)))) {
            // A mace counts either through its smash damage type, or through a wielder that has
            // fallen more than 1.5 blocks while holding a mace as the weapon.
            dmg = Math.min(dmg, MAX_SMASH);
        }
        // Spear hits are capped and the spear wielder remembered.
        if (!bypass && source.is(DamageTypes.SPEAR) && attacker instanceof LivingEntity lancer) {
            dmg = Math.min(dmg, MAX_LANCE);
            // Remembered before the vanilla hurt runs, so it is set even if that hit is then
            // refused.
            this.lanceRiposte = lancer;
        }
        // Projectile from more than 14 blocks away.
        if (source.getDirectEntity() instanceof Projectile && attacker != null
                && attacker.distanceToSqr(this) > 196) {
            // 196 is 14 squared; the time is recorded even for bypassing damage and even if the
            // hit ends up dealing nothing.
            this.lastSniped = this.tickCount;
        }

        boolean weakPoint = false;
        // A null part is treated as the head: it takes no armour multiplier and can earn the
        // open-jaw bonus.
        if (part != null && !part.isHead()) {
            if (part.isTail()) {
                dmg *= TAIL;
            } else {
                // Body armour changes from phase 2 on.
                dmg *= this.getPhase() >= 2 ? BODY_ARMOUR_SHED : BODY_ARMOUR;
            }
        } else if (action.jawsOpen() && !bypass) {
            // Head hit while the jaws are open counts as a weak point.
            dmg *= MAW_WEAK_POINT;
            weakPoint = true;
        }
        // Stacks on whichever multiplier applied and also applies to bypassing damage; STUNNED
        // also opens the jaws, so a 20-damage head hit while stunned becomes 48.
        if (action == Action.STUNNED) {
            dmg *= 1.5f;
        }

        if (part != null) {
            // The cooldown starts even if the vanilla hurt then rejects the hit.
            part.cooldown = 10;
        }
        this.damageCooldownTime = 0;

        // Before phase 2, health can't drop below half.
        this.holdAtHalf = this.getPhase() < 2 && !bypass;
        // Health before the hit, so dealt below is the amount actually removed after armour and
        // the half-health clamp.
        float before = this.getHealth();
        boolean hurt = super.hurtServer(level, source, dmg);
        // Cleared right away, so setHealth calls outside this hit, such as healing, are never
        // clamped; bypassing damage is never clamped either and can take phase-1 health below
        // half.
        this.holdAtHalf = false;
        if (hurt && this.isAlive()) {
            // Example in phase 1 at 460 health: a hit that would leave 430 is held at 450, so
            // dealt is 10 and the check below marks the phase shift as due.
            float dealt = before - this.getHealth();
            // Damage to the head while something is held.
            if (this.held() != null && (part == null || part.isHead())) {
                this.gagDamage += dealt;
            }
            if (weakPoint) {
                Vec3 m = this.maw();
                level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, m.x, m.y, m.z, 6, 0.6, 0.6, 0.6, 0.2);
                level.playSound(null, m.x, m.y, m.z, Undermaw.HURT.get(), this.getSoundSource(), 2.0f, 1.3f);
            } else if (part != null && !part.isHead()) {
                // Segment hits show deepslate chips at the struck segment; head hits without the
                // weak point add no effect.
                Vec3 c = this.segment(part.index);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.DEEPSLATE.defaultBlockState()),
                        c.x, c.y, c.z, 6, 0.5, 0.5, 0.5, 0.1);
            }
            // Reached half health in phase 1: the phase shift is due.
            if (this.getPhase() < 2 && this.getHealth() <= this.getMaxHealth() * 0.5f) {
                this.phaseShiftPending = true;
            }
        }
        return hurt;
    }

    /** While {@code holdAtHalf} is set, health can't be set below half. */
    @Override
    public void setHealth(float health) {
        // Example with 900 maximum health: setHealth(430) while the flag is set stores 450, and
        // larger values pass unchanged.
        if (this.holdAtHalf) {
            health = Math.max(health, this.getMaxHealth() * 0.5f);
        }
        super.setHealth(health);
    }

    /** Immune to fall, drowning, suffocation, cramming and fire damage. */
    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // Because noPhysics lets the body sit inside terrain, in-wall and cramming damage would
        // otherwise reach it constantly.
        if (source.is(DamageTypeTags.IS_FALL)
                || source.is(DamageTypeTags.IS_DROWNING)
                || source.is(DamageTypes.IN_WALL)
                || source.is(DamageTypes.CRAMMING)
                || source.is(DamageTypeTags.IS_FIRE)) {
            return true;
        }
        return super.isInvulnerableTo(level, source);
    }

    /** Phase 2: sets the phase and turns the boss bar red. */
    void enterPhaseTwo(ServerLevel level) {
        // Only sets the phase and the bar colour; the phase-2 body multiplier and the end of the
        // half-health clamp follow from getPhase in hurtFromPart.
        this.entityData.set(DATA_PHASE, 2);
        this.bossEvent.setColor(BossEvent.BossBarColor.RED);
    }

    // --- Death ----------------------------------------------------------------------------------
    @Override
    public void die(DamageSource source) {
        // super.die runs first. Then, on the server, the action becomes DYING, which blocks
        // non-bypassing damage, keeps travel and client effects running, and plays the death clip.
        super.die(source);
        if (!this.level().isClientSide()) {
            this.setAction(Action.DYING);
            this.bossEvent.setProgress(0);
            // With an empty maw, spitOut does nothing beyond clearing the held id.
            if (this.level() instanceof ServerLevel level) {
                // Release anyone held in the maw.
                this.spitOut(level, 0.6, true);
            }
        }
    }

    @Override
    protected void tickDeath() {
        // Overriding without calling super replaces the vanilla death tick, so the vanilla removal
        // after 20 ticks never happens; deathTime still rises, while deathTicks drives this
        // sequence.
        this.deathTime++;
        this.deathTicks++;
        // The client only advances the counters; all motion and effects are decided on the server.
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        // Starts at 1, since it is incremented before this read.
        int t = this.deathTicks;
        // Move along the horizontal facing.
        Vec3 look = this.lookDir().multiply(1, 0, 1);
        // Falls back to +x when the head points straight up or down.
        look = look.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : look.normalize();
        // Cleared so the head no longer turns toward an old target point.
        this.faceAt = null;

        // Example: at t = 5, sideways speed is sin(3) × 0.25 ≈ 0.035 along (-look.z, look.x), at
        // right angles to the facing, while rising 0.22 a tick, about 6.4 blocks by tick 29.
        if (t < 30) {
            // Thrash: sway sideways while rising, roaring.
            double sway = Math.sin(t * 0.6) * 0.25;
            this.setDeltaMovement(-look.z * sway, 0.22, look.x * sway);
            // Roars at t = 8, 16 and 24, with pitch rising from 0.54 to 0.62.
            if (t % 8 == 0) {
                Undermaw.roar(level, this.getX(), this.getY() + 2, this.getZ(), 3f, 0.5f + t * 0.005f);
            }
        } else if (t < 60) {
            // Nose-dive for the floor.
            Vec3 v = this.getDeltaMovement();
            // Vertical speed drops 0.08 a tick, floored at -1.2; from the climb's 0.22 it turns
            // downward on the third tick.
            this.setDeltaMovement(look.x * 0.35, Math.max(-1.2, v.y - 0.08), look.z * 0.35);
            // After tick 40, a head that has reached solid ground is slowed to a crawl instead.
            if (this.headBuried && t > 40) {
                this.setDeltaMovement(look.x * 0.1, -0.05, look.z * 0.1);
            }
        } else {
            // Slow burrow downward.
            this.setDeltaMovement(look.x * 0.12, -0.12, look.z * 0.12);
            if (t % 10 == 0) {
                level.playSound(null, this.getX(), this.getY(), this.getZ(), Undermaw.BURROW.get(), this.getSoundSource(), 2f, 0.5f);
            }
        }
        // Two tremors during the dive.
        if (t == 50 || t == 56) {
            level.playSound(null, this.getX(), this.getY(), this.getZ(), Undermaw.TREMOR.get(), this.getSoundSource(), 3f, 0.6f);
            Vec3 c = this.head();
            level.sendParticles(ParticleTypes.EXPLOSION, c.x, c.y, c.z, 3, 1.5, 0.5, 1.5, 0);
        }
        if (t == 62) {
            level.playSound(null, this.getX(), this.getY(), this.getZ(), Undermaw.DEATH.get(), this.getSoundSource(), 4f, 0.6f);
        }
        // Rock dust from a random segment.
        if (t % 3 == 0) {
            // The block tested lies half a block below the segment's lower edge, found from its
            // radius.
            int i = this.random.nextInt(WormBody.SEGMENTS);
            Vec3 s = this.segment(i);
            BlockState ground = level.getBlockState(BlockPos.containing(s.x, s.y - WormBody.RADIUS[i] - 0.5, s.z));
            if (!ground.isAir()) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        s.x, s.y, s.z, 10, 1.0, 0.6, 1.0, 0.1);
            }
        }
        // Removal at tick 130 sends the same entity event the vanilla death tick sends on removal;
        // the isRemoved check keeps it from repeating.
        if (t >= DEATH_TICKS && !this.isRemoved()) {
            level.broadcastEntityEvent(this, (byte) 60);
            this.remove(RemovalReason.KILLED);
        }
    }

    @Override
    protected int getBaseExperienceReward(ServerLevel level) {
        return 400;
    }

    // --- Multipart -------------------------------------------------------------------------------

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        // Returns the live array, not a copy.
        return this.parts;
    }

    /** Package access to the parts array. */
    UndermawPart[] parts() {
        return this.parts;
    }

    @Override
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        super.recreateFromPacket(packet);
        // Parts take the ids right after the host's.
        for (int i = 0; i < this.parts.length; i++) {
            // Client parts take ids host+1 to host+16 in array order; this relies on the server
            // having numbered them the same way.
            this.parts[i].setId(packet.getId() + i + 1);
        }
    }

    // --- Boss bar + AI step hook ----------------------------------------------------------------
    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Refreshed every server AI step; die sets the bar to 0 directly.
        this.bossEvent.setProgress(this.getHealth() / this.getMaxHealth());
    }

    private Component barName() {
        // Uses the display name, which reflects a custom name, as the translation argument; the
        // bar keeps the component it was given, so renames and loading rebuild it.
        return Component.translatable(BAR_KEY, this.getDisplayName());
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // bossEvent is only assigned at the end of the constructor, so a call made before then
        // finds it null and skips the rename.
        if (this.bossEvent != null) {
            this.bossEvent.setName(this.barName());
        }
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Only players tracking the entity see the bar, and they lose it when tracking stops.
        this.bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossEvent.removePlayer(player);
    }

    @Override
    public boolean removeWhenFarAway(double distSqr) {
        // Never despawns.
        return false;
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Immune to poison, levitation, slowness and wither.
        if (effect.is(MobEffects.POISON)
                || effect.is(MobEffects.LEVITATION)
                || effect.is(MobEffects.SLOWNESS)
                || effect.is(MobEffects.WITHER)) {
            return false;
        }
        return super.canBeAffected(effect);
    }

    @Override
    protected boolean canRide(Entity vehicle) {
        // Never mounts a vehicle.
        return false;
    }

    @Override
    public boolean canUsePortal(boolean ignorePassenger) {
        // Never changes dimension through portals.
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so this renders within 160 blocks.
        return distance < 160 * 160;
    }

    @Override
    public int getAmbientSoundInterval() {
        // 160 ticks between ambient sounds, about eight seconds.
        return 160;
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return Undermaw.AMBIENT.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return Undermaw.HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return Undermaw.DEATH.get();
    }

    @Override
    protected float getSoundVolume() {
        return 3.0f;
    }

    @Override
    public float getVoicePitch() {
        // Pitch lies in [0.85, 0.95).
        return 0.85f + this.random.nextFloat() * 0.1f;
    }

    // --- Persistence ------------------------------------------------------------------------------
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only the phase is saved; action, held victim, trail and timers start fresh on load.
        output.putInt("Phase", this.getPhase());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Defaults to phase 1 when the key is missing.
        this.entityData.set(DATA_PHASE, input.getIntOr("Phase", 1));
        if (this.getPhase() >= 2) {
            // The boss bar itself is not saved, so the red colour is restored here.
            this.bossEvent.setColor(BossEvent.BossBarColor.RED);
        } else if (this.getHealth() <= this.getMaxHealth() * 0.5f) {
            // Loaded at or below half while still in phase 1: the phase shift is still due.
            this.phaseShiftPending = true;
        }
        // The superclass has just read the custom name, so the bar title is rebuilt to show it.
        if (this.hasCustomName()) {
            this.bossEvent.setName(this.barName());
        }
        // The trail is not saved; aiStep re-lays it when empty.
    }

    static Identifier id(String path) {
        return TalviLor.id(path);
    }

    /** Pick-block gives the spawn egg. */
    @Override
    public @Nullable ItemStack getPickResult() {
        // UNDERMAW_SPAWN_EGG is a holder resolved with get each time.
        return new ItemStack(Undermaw.UNDERMAW_SPAWN_EGG.get());
    }
}
