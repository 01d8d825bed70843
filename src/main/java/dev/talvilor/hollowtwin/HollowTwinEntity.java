/*
 * Runs a two-phase boss mob on the server. Each hit is checked in turn: it may be refused,
 * reflected, parried, scaled or passed on. In phase one her health is clamped at one, so a killing
 * blow leaves her alive. Reactions are recorded in package-private flags and a deque of
 * projectile-hit ticks, which this class sets but never clears. Phase, apple count and boss-bar
 * progress live in synced data and the server boss event. Placed blocks are tracked with the state
 * they replaced and restored on expiry, on death or on destroying removal. They are also saved,
 * and death runs a scripted 48-tick sequence.
 */
package dev.talvilor.hollowtwin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.talvilor.TalviLor;
import dev.talvilor.LongRangeHurtByTargetGoal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Methods called here without a definition, such as getAction, setAction, hold, sword and shatter,
 * are inherited; this class adds the boss bar, the damage rules, the phase switch and the
 * temporary blocks.
 */
public class HollowTwinEntity extends MirrorFigure {

    /**
     * Synced phase number, 1 until enterPhaseTwo writes 2; saved as "Phase" and read on load.
     */
    private static final EntityDataAccessor<Integer> DATA_PHASE =
            SynchedEntityData.defineId(HollowTwinEntity.class, EntityDataSerializers.INT);
    /**
     * Synced count of apples left, starting at APPLES and lowered by useApple, never below zero.
     */
    private static final EntityDataAccessor<Integer> DATA_APPLES =
            SynchedEntityData.defineId(HollowTwinEntity.class, EntityDataSerializers.INT);

    /** Lang key for the boss-bar title. */
    public static final String BAR_KEY = "boss.forsaken_bosses.hollow_twin";
    public static final int APPLES = 3;
    static final float TOTEM_HEALTH = 0.60f;
    public static final int SHATTER_TICK = 40;

    /**
     * Length of the death sequence in tickDeath; removal happens once deathTime reaches it, after
     * the tick-40 shatter.
     */
    private static final int DEATH_TICKS = 48;

    /** Ticks before a temporary arena block is restored. */
    private static final int BLOCK_LIFETIME = 600;

    /**
     * One fixed id lets addOrUpdateTransientModifier replace the speed modifier instead of
     * stacking a second one when phase two is applied again after loading.
     */
    private static final Identifier PHASE_TWO_SPEED =
            TalviLor.id("hollow_twin_phase_two_speed");

    /**
     * Shown to every player tracking her; progress is refreshed each AI step and set to zero on
     * death.
     */
    private final ServerBossEvent bossEvent;

    /** Blocks she placed, keyed by position, with the state they replaced. */
    private final Map<BlockPos, TemporaryBlock> temporaryBlocks = new HashMap<>();
    /** Ticks at which player projectiles hit her. */
    private final Deque<Integer> projectileHits = new ArrayDeque<>();

    /**
     * True only for the duration of the super.hurtServer call, so setHealth clamps damage taken in
     * phase one but not healing or other callers.
     */
    private boolean holdAtOne;
    /** Set when phase-one damage leaves her at one health. */
    boolean totemPending;
    /** Set when her shield has been disabled. */
    boolean shieldBreakPending;

    /** While set, mace smashes against her are parried. */
    boolean maceGuard;
    /** Set when a mace smash has been parried. */
    boolean maceParried;

    // -- Threat awareness --
    @Nullable EndCrystal crystalThreat;
    /** Ticks left in which end crystal explosions deal reduced damage. */
    int crystalDodgeTicks;
    static final double CRYSTAL_RANGE = 12.0;

    /** Set when a strong hit lands while she is eating. */
    boolean eatInterrupted;

    /** A block she placed temporarily, with the state it replaced. */
    record TemporaryBlock(BlockPos pos, BlockState original, BlockState placed, long expires) {
        /**
         * Lets the block map be saved as a list; on load each entry is keyed by its own pos again.
         */
        static final Codec<TemporaryBlock> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(TemporaryBlock::pos),
                BlockState.CODEC.fieldOf("original").forGetter(TemporaryBlock::original),
                BlockState.CODEC.fieldOf("placed").forGetter(TemporaryBlock::placed),
                Codec.LONG.fieldOf("expires").forGetter(TemporaryBlock::expires)
        ).apply(i, TemporaryBlock::new));
    }

    public HollowTwinEntity(EntityType<? extends HollowTwinEntity> type, Level level) {
        super(type, level);
        // The bar gets a random UUID and a title built from her display name.
        this.bossEvent = new ServerBossEvent(
                Mth.createInsecureUUID(random), barName(),
                BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.PROGRESS);
        this.xpReward = 0;
        hold(EquipmentSlot.MAINHAND, sword(false));
    }

    /**
     * The base armour of 4 is only a starting value, because mirrorArmour overwrites the base once
     * a player is targeted.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 260.0)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.35)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.STEP_HEIGHT, 0.6);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Fight logic runs at priority 1, just after floating, so it outranks the looking goals.
        this.goalSelector.addGoal(1, new HollowTwinFightGoal(this));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 16.0f));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new LongRangeHurtByTargetGoal(this, MirrorEcho.class));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // Defaults match a fresh spawn; readAdditionalSaveData overwrites both from the save.
        b.define(DATA_PHASE, 1);
        b.define(DATA_APPLES, APPLES);
    }

    // -------------------------------------------------------- synced state

    @Override
    public int getPhase() {
        return entityData.get(DATA_PHASE);
    }

    public int getApples() {
        return entityData.get(DATA_APPLES);
    }

    void useApple() {
        // Clamped at zero, so calling it with no apples left keeps the count at 0.
        entityData.set(DATA_APPLES, Math.max(0, getApples() - 1));
    }

    /** She wears no player skin. */
    @Override
    public @Nullable UUID skinOwner() {
        return null;
    }

    /** In phase two she also leaves afterimages while moving fast. */
    @Override
    protected boolean leavesAfterimages() {
        if (super.leavesAfterimages()) return true;
        double dx = getX() - this.xo, dz = getZ() - this.zo;
        // Compares her position against last tick's xo and zo, horizontally only. In phase two a
        // move of 0.2 by 0.2 (0.08 squared) counts, while 0.15 by 0.15 (0.045) does not.
        return getPhase() >= 2 && dx * dx + dz * dz > 0.07;
    }

    void hop() {
        jumpFromGround();
    }

    @Override
    public void tick() {
        super.tick();
        // Temporary blocks are checked only every tenth tick, so a block can outlast its expiry by
        // up to nine ticks.
        if (level() instanceof ServerLevel sl && tickCount % 10 == 0) {
            tickTemporaryBlocks(sl, false);
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Health fraction, for example 130 of 260 gives 0.5.
        bossEvent.setProgress(getHealth() / getMaxHealth());

        // Copy the target's armour once a second.
        if (tickCount % 20 == 0) {
            mirrorArmour();
        }
        // The crystal dodge window counts down one per AI step; hurtServer reads it to cut crystal
        // explosion damage.
        if (crystalDodgeTicks > 0) crystalDodgeTicks--;

        // Hit ticks are appended in increasing order, so the oldest sits at the front and pruning
        // stops at the first recent one. At tickCount 500 an entry of 299 is dropped (201 > 200)
        // and 300 is kept.
        while (!projectileHits.isEmpty()
                && tickCount - projectileHits.peekFirst() > 200) {
            projectileHits.pollFirst();
        }
    }

    /** Copies the target player's armour (at least 2) and toughness. She only reads players. */
    private void mirrorArmour() {
        // A missing or non-player target leaves the last copied values in place rather than
        // resetting them.
        if (!(getTarget() instanceof Player target)) return;
        AttributeInstance armour = getAttribute(Attributes.ARMOR);
        AttributeInstance tough = getAttribute(Attributes.ARMOR_TOUGHNESS);
        if (armour != null) {
            // Floor of 2: an unarmoured target gives her 2, one with 15 armour gives 15.
            armour.setBaseValue(Math.max(2.0, target.getArmorValue()));
        }
        if (tough != null) {
            tough.setBaseValue(target.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        }
    }

    /** Player projectile hits taken within the given number of ticks. */
    int recentProjectileHits(int ticks) {
        int count = 0;
        // Counts without pruning, and entries older than 200 ticks are already gone, so any window
        // above 200 gives the same result. At tickCount 500 with hits at 320 and 480, a 40-tick
        // window gives 1 and a 200-tick window gives 2.
        for (int t : projectileHits) if (tickCount - t <= ticks) count++;
        return count;
    }

    // -------------------------------------------------------- the brawl

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage tagged as bypassing invulnerability skips the refusal, reflect, parry and
        // phase-one clamp below, so it can kill her in phase one.
        boolean pitiless = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        Action pre = getAction();
        // While her action is TOTEM or DYING, ordinary damage is refused before any reflect, parry
        // or counter is touched.
        if (!pitiless && (pre == Action.TOTEM || pre == Action.DYING)) return false;

        // Arrows hitting her raised shield from the front are sent back.
        if (!pitiless && isBlocking() && source.getDirectEntity() instanceof AbstractArrow arrow
                && comesFromFront(source)) {
            // Only arrows blocked from ahead of her head reach this point. Returning false means
            // the arrow does no damage at all.
            reflect(level, arrow);
            return false;
        }

        // A mace smash against her guard is parried.
        if (!pitiless && maceGuard && isMaceSmash(source)) {
            // isMaceSmash has already checked that the direct entity is a LivingEntity, so this
            // cast holds.
            parry(level, (LivingEntity) source.getDirectEntity());
            return false;
        }

        // Crystal explosions while she is dodging deal a quarter of their damage.
        if (crystalDodgeTicks > 0 && source.is(DamageTypeTags.IS_EXPLOSION)
                && source.getDirectEntity() instanceof EndCrystal) {
            // This also applies to pitiless damage. Combined with the shield-broken bonus the
            // factors multiply, so 20 becomes 20 × 0.25 × 1.25 = 6.25.
            amount *= 0.25f;
        }

        // The broken shield leaves her open: a quarter more damage.
        if (pre == Action.SHIELD_BROKEN) {
            amount *= 1.25f;
        }
        // Logged before the damage is applied, so a projectile hit counts even if it then deals
        // nothing.
        if (source.getDirectEntity() instanceof Projectile
                && source.getEntity() instanceof Player) {
            projectileHits.addLast(tickCount);
        }

        // The clamp is armed only around the superclass call and cleared right after it.
        holdAtOne = getPhase() < 2 && !pitiless;
        boolean hurt = super.hurtServer(level, source, amount);
        holdAtOne = false;
        if (hurt && isAlive()) {
            // A phase-one hit that would have killed her is left at exactly 1 by setHealth and
            // flagged. For example, 5 health and a 12-damage hit leaves 1.
            if (getPhase() < 2 && getHealth() <= 1f) totemPending = true;
            // A strong hit while eating interrupts her.
            if (pre == Action.EAT && amount >= 5f
                    && source.getDirectEntity() instanceof LivingEntity) {
                // amount here is after the crystal and shield-broken scaling. The living
                // direct-entity check excludes projectiles.
                eatInterrupted = true;
            }
            // Roughly one hit in three sheds shard particles.
            if (random.nextInt(3) == 0) {
                level.sendParticles(HollowTwin.MIRROR_SHARD.get(), getX(), getY(0.6), getZ(), 4,
                        0.25, 0.4, 0.25, 0.15);
            }
        }
        return hurt;
    }

    /** A mace hit from an attacker that has fallen more than 1.5 blocks and is not gliding. */
    static boolean isMaceSmash(DamageSource source) {
        // All must hold: the direct attacker is living, holds a mace, has fallen more than 1.5
        // blocks and is not elytra-flying.
        return source.getDirectEntity() instanceof LivingEntity attacker
                && attacker.getWeaponItem().is(Items.MACE)
                && attacker.fallDistance > 1.5 && !attacker.isFallFlying();
    }

    /** Parries a mace smash: the attacker loses the fall and is knocked away. */
    private void parry(ServerLevel level, LivingEntity attacker) {
        maceParried = true;
        // Clearing the fall distance removes the height the smash was built on.
        attacker.resetFallDistance();

        // Horizontal push away from her. If the attacker is almost straight above her, the vector
        // is near zero, so her facing yaw is used instead of normalising it.
        Vec3 away = attacker.position().subtract(position()).multiply(1, 0, 1);
        away = away.lengthSqr() < 1.0E-4
                ? Vec3.directionFromRotation(0, getYRot()) : away.normalize();
        // Pushed 0.9 outwards and 0.55 up; syncVelocity flags the new motion so it is sent to the
        // client.
        attacker.setDeltaMovement(away.x * 0.9, 0.55, away.z * 0.9);
        attacker.syncVelocity = true;

        level.playSound(null, getX(), getY(), getZ(),
                SoundEvents.SHIELD_BLOCK.value(), getSoundSource(), 1.4f, 0.7f);
        level.playSound(null, getX(), getY(), getZ(),
                SoundEvents.MACE_SMASH_GROUND, getSoundSource(), 1.0f, 1.4f);
        level.playSound(null, getX(), getY(), getZ(),
                HollowTwin.REFLECT.get(), getSoundSource(), 1.2f, 0.9f);
        level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 2.0, getZ(),
                12, 0.4, 0.2, 0.4, 0.08);
        level.sendParticles(HollowTwin.MIRROR_SHARD.get(), getX(), getY() + 2.0, getZ(),
                8, 0.4, 0.2, 0.4, 0.1);
    }

    /** True when the damage comes from in front of her head. */
    private boolean comesFromFront(DamageSource source) {
        // Damage with no source position is treated as not frontal, so it is never reflected.
        Vec3 from = source.getSourcePosition();
        if (from == null) return false;
        Vec3 to = from.subtract(position()).multiply(1, 0, 1);
        // A source standing at her own position counts as frontal.
        if (to.lengthSqr() < 1.0E-4) return true;
        // Dot above 0.2 accepts horizontal directions within about 78 degrees either side of her
        // head yaw.
        return to.normalize().dot(Vec3.directionFromRotation(0, this.yHeadRot)) > 0.2;
    }

    /** Shield reflect: the arrow is replaced by a fresh crit arrow aimed back at whoever shot it. */
    private void reflect(ServerLevel level, AbstractArrow arrow) {
        Entity shooter = arrow.getOwner();
        Vec3 old = arrow.getDeltaMovement();
        // The incoming arrow is discarded and a new one made, so its owner, damage and pickup
        // rules do not carry over.
        arrow.discard();

        AbstractArrow back = ProjectileUtil.getMobArrow(this, new ItemStack(Items.ARROW), 1.0f, null);
        // Fixed base damage of 2, always a crit, and never pickable.
        back.setBaseDamage(2.0);
        back.setCritArrow(true);
        back.pickup = AbstractArrow.Pickup.DISALLOWED;
        if (shooter instanceof LivingEntity target && target.isAlive()) {
            double dx = target.getX() - getX();
            double dz = target.getZ() - getZ();
            double dy = target.getY(0.5) - back.getY();
            // Aims at the shooter's mid-height, with a lift of 0.08 times the horizontal distance.
            // A shooter 20 blocks away gets dy plus 1.6.
            back.shoot(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.08, dz, 2.6f, 1.0f);
        } else {
            // No living shooter: send it back the way it came.
            back.shoot(-old.x, -old.y + 0.1, -old.z, 2.0f, 2.0f);
        }
        level.addFreshEntity(back);

        level.playSound(null, getX(), getY(), getZ(),
                SoundEvents.SHIELD_BLOCK.value(), getSoundSource(), 1.0f, 1.2f);
        level.playSound(null, getX(), getY(), getZ(),
                HollowTwin.REFLECT.get(), getSoundSource(), 1.2f, 1.3f + random.nextFloat() * 0.3f);
        // Particles appear 0.6 blocks ahead along her head yaw, 1.1 blocks up.
        Vec3 blocked = position().add(Vec3.directionFromRotation(0, this.yHeadRot)
                .scale(0.6)).add(0, 1.1, 0);
        level.sendParticles(ParticleTypes.END_ROD, blocked.x, blocked.y, blocked.z,
                6, 0.15, 0.2, 0.15, 0.05);
    }

    /** A shield-disabling attacker puts her shield on cooldown. */
    @Override
    protected void blockUsingItem(ServerLevel level, LivingEntity attacker, DamageSource source,
                                  float amount, boolean blocked) {
        super.blockUsingItem(level, attacker, source, amount, blocked);
        // The cooldown applies only when the attacker has positive disable seconds and the
        // blocking item carries BLOCKS_ATTACKS; otherwise the superclass result stands.
        float disable = attacker.getSecondsToDisableBlocking();
        var brace = getItemBlockingWith();
        var comp = brace != null ? brace.get(DataComponents.BLOCKS_ATTACKS) : null;
        if (disable > 0 && comp != null) {
            comp.disable(level, this, disable, brace);
            shieldBreakPending = true;
        }
    }

    /** In phase one, damage leaves her at no less than one health. */
    @Override
    public void setHealth(float health) {
        // Only raises values below one; outside hurtServer the clamp is off.
        if (holdAtOne) health = Math.max(health, 1f);
        super.setHealth(health);
    }

    /** She takes no suffocation damage. */
    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // Matched by message id string, before the superclass decides.
        if (source.getMsgId().equals("inWall")) return true;
        return super.isInvulnerableTo(level, source);
    }

    // -------------------------------------------------------- phase two

    void enterPhaseTwo(ServerLevel level) {
        // Phase is written first, so getPhase already reports 2 while the speed and weapon changes
        // apply.
        entityData.set(DATA_PHASE, 2);
        applyPhaseTwo();
        shatter(level, 30);
        level.playSound(null, getX(), getY(), getZ(), HollowTwin.AWAKEN.get(),
                getSoundSource(), 3.0f, 0.6f);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY(1.0), getZ(),
                60, 0.4, 0.8, 0.4, 0.15);
    }

    private void applyPhaseTwo() {
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            // Adds 15% of base speed, so the base 0.27 becomes 0.27 + 0.0405 = 0.3105. The
            // modifier is transient and not saved, which is why load calls applyPhaseTwo again.
            speed.addOrUpdateTransientModifier(new AttributeModifier(
                    PHASE_TWO_SPEED, 0.15, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        // Swaps weapons only while she still holds a diamond sword; any other main-hand item is
        // kept.
        if (getMainHandItem().is(Items.DIAMOND_SWORD)) {
            hold(EquipmentSlot.MAINHAND, sword(true));
        }
        // The constructor always starts the bar white, so after a load the colour is restored
        // through this method.
        bossEvent.setColor(BossEvent.BossBarColor.PURPLE);
    }

    // -------------------------------------------------------- echoes

    List<MirrorEcho> echoes(ServerLevel level) {
        // Living, non-friendly echoes within 40 blocks of her bounding box in every direction.
        return level.getEntitiesOfClass(MirrorEcho.class,
                getBoundingBox().inflate(40.0), e -> e.isAlive() && !e.isFriendly());
    }

    /** Summons echoes in a ring around her, aimed at her target. */
    void spawnEchoes(ServerLevel level, int count) {
        for (int i = 0; i < count; i++) {
            MirrorEcho echo = HollowTwin.MIRROR_ECHO.get().create(level, EntitySpawnReason.MOB_SUMMONED);
            // A failed create ends the loop early and also skips the closing sound.
            if (echo == null) return;
            // Each echo gets its own random angle at radius 2.5, so echoes can bunch rather than
            // spread evenly. All stand at her height with her yaw.
            double angle = random.nextDouble() * Math.PI * 2.0;
            double radius = 2.5;
            double ex = getX() + Math.cos(angle) * radius;
            double ez = getZ() + Math.sin(angle) * radius;
            echo.snapTo(ex, getY(), ez, getYRot(), 0.0f);
            echo.setTarget(getTarget());
            level.addFreshEntity(echo);
            level.sendParticles(HollowTwin.MIRROR_SHARD.get(), ex, getY() + 1.0, ez,
                    16, 0.3, 0.6, 0.3, 0.1);
        }
        level.playSound(null, getX(), getY(), getZ(), HollowTwin.REFLECT.get(),
                getSoundSource(), 2.0f, 0.7f);
    }

    // -------------------------------------------------------- temporary arena

    boolean canBuild(ServerLevel level) {
        // The mob griefing game rule is read on every call.
        return level.getGameRules().get(GameRules.MOB_GRIEFING);
    }

    /**
     * Returns false without tracking anything when griefing is off, the spot is not replaceable or
     * is out of bounds, or setBlock fails.
     */
    boolean placeTemporary(ServerLevel level, BlockPos pos, BlockState state, int lifetime) {
        if (!canBuild(level)) return false;
        BlockState old = level.getBlockState(pos);
        if (!old.canBeReplaced() || !level.isInWorldBounds(pos)) return false;
        if (!level.setBlock(pos, state, Block.UPDATE_ALL)) return false;

        // Placing over a block she already placed keeps the first original, so a restore returns
        // the pre-fight state. The expiry restarts from now.
        TemporaryBlock previous = temporaryBlocks.get(pos);
        BlockState original = previous != null ? previous.original() : old;
        // Keys are stored immutable, so a mutable BlockPos passed in cannot alter a map key later.
        temporaryBlocks.put(pos.immutable(), new TemporaryBlock(pos.immutable(), original, state,
                level.getGameTime() + lifetime));
        return true;
    }

    boolean placeTemporary(ServerLevel level, BlockPos pos, BlockState state) {
        // Default lifetime of 600 ticks.
        return placeTemporary(level, pos, state, BLOCK_LIFETIME);
    }

    void restoreTemporary(ServerLevel level, BlockPos pos) {
        // Manual restore without the crumble effect; positions not in the map are ignored.
        TemporaryBlock block = temporaryBlocks.remove(pos);
        if (block != null) restore(level, block, false);
    }

    private void tickTemporaryBlocks(ServerLevel level, boolean force) {
        long now = level.getGameTime();
        // Removing through the iterator lets entries leave the map mid-loop; force restores every
        // entry regardless of expiry.
        Iterator<TemporaryBlock> it = temporaryBlocks.values().iterator();
        while (it.hasNext()) {
            TemporaryBlock block = it.next();
            if (force || block.expires() <= now) {
                it.remove();
                restore(level, block, true);
            }
        }
    }

    private static void restore(ServerLevel level, TemporaryBlock block, boolean crumble) {
        BlockState now = level.getBlockState(block.pos());
        // Only the block type is compared, so a changed state of the same block still counts as
        // hers.
        if (!now.is(block.placed().getBlock())) return; // something else is there now
        // The effect plays only on timed or forced restores, never through restoreTemporary.
        if (crumble) level.levelEvent(2001, block.pos(), Block.getId(now));
        level.setBlock(block.pos(), block.original(), Block.UPDATE_ALL);
    }

    int temporaryBlockCount() {
        return temporaryBlocks.size();
    }

    @Override
    public void remove(RemovalReason reason) {
        // Only destroying removals restore blocks; other removals keep them in the map, and the
        // save data carries them to the next load.
        if (reason.shouldDestroy() && level() instanceof ServerLevel level) {
            tickTemporaryBlocks(level, true);
        }
        super.remove(reason);
    }

    // -------------------------------------------------------- death

    @Override
    public void die(DamageSource source) {
        // Death handling in the superclass runs first. On the server she then switches to DYING,
        // which hurtServer uses to refuse further ordinary damage.
        super.die(source);
        if (level() instanceof ServerLevel level) {
            setAction(Action.DYING);
            stopUsingItem();
            // The offhand is cleared while the main hand is kept for the tick-12 drop.
            hold(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            bossEvent.setProgress(0f);
            for (MirrorEcho echo : echoes(level)) echo.shatterAway(level);
        }
    }

    /** Drops a fake copy of her sword, then shatters and restores her blocks. */
    @Override
    protected void tickDeath() {
        // Every step of the death sequence is keyed to deathTime here, with no call to the
        // superclass.
        deathTime++;
        if (level() instanceof ServerLevel level) {
            // At tick 12 the main-hand item is copied and cleared from her hand. It is tossed as a
            // fake item, 0.12 forward along her body yaw with 0.15 lift.
            if (deathTime == 12) {
                ItemStack sword = getMainHandItem().copy();
                hold(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                if (!sword.isEmpty()) {
                    ItemEntity drop = new ItemEntity(level, getX(), getY(1.0), getZ(), sword);
                    drop.makeFakeItem();
                    drop.setDeltaMovement(Vec3.directionFromRotation(0, this.yBodyRot)
                            .scale(0.12).add(0, 0.15, 0));
                    level.addFreshEntity(drop);
                }
            }
            // Runs at ticks 20, 24, 28, 32 and 36, with pitch rising from 0.6 + 20/40 = 1.1 up to
            // 1.5.
            if (deathTime > 16 && deathTime < 40 && deathTime % 4 == 0) {
                level.sendParticles(HollowTwin.MIRROR_SHARD.get(), getX(), getY(0.5), getZ(),
                        3, 0.25, 0.4, 0.25, 0.05);
                level.playSound(null, getX(), getY(), getZ(), HollowTwin.REFLECT.get(),
                        getSoundSource(), 0.8f, 0.6f + deathTime / 40.0f);
            }
            // At tick 40 comes the final shatter and a forced restore of every temporary block.
            if (deathTime == SHATTER_TICK) {
                shatter(level, 90);
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.GLASS_BREAK,
                        getSoundSource(), 2.0f, 0.5f);
                level.sendParticles(ParticleTypes.END_ROD, getX(), getY(0.5), getZ(),
                        30, 0.3, 0.6, 0.3, 0.2);
                tickTemporaryBlocks(level, true);
            }
            // KILLED makes remove run the block restore again, but by now the map is empty.
            if (deathTime >= DEATH_TICKS && !isRemoved()) {
                remove(RemovalReason.KILLED);
            }
            return;
        }
    }

    @Override
    protected int getBaseExperienceReward(ServerLevel level) {
        // Fixed reward; the xpReward of 0 set in the constructor plays no part in it.
        return 200;
    }

    private Component barName() {
        // A translatable BAR_KEY with her display name as argument, so a custom name shows in the
        // title.
        return Component.translatable(BAR_KEY, getDisplayName());
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // bossEvent is assigned only after the super constructor returns, so a call made before
        // then finds it null.
        if (bossEvent != null) bossEvent.setName(barName());
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Bar visibility follows tracking, from when a player starts tracking her until they stop.
        bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossEvent.removePlayer(player);
    }

    @Override
    public boolean removeWhenFarAway(double distSqr) {
        // She never despawns by distance.
        return false;
    }

    @Override
    protected boolean considersEntityAsAlly(Entity other) {
        // Non-friendly echoes count as allies; friendly ones fall through to the superclass rule.
        return other instanceof MirrorEcho echo && !echo.isFriendly()
                || super.considersEntityAsAlly(other);
    }

    // -------------------------------------------------------- persistence

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Phase and apples live in synced data, so they are written out here.
        output.putInt("Phase", getPhase());
        output.putInt("Apples", getApples());
        // Saved so that unloading and reloading keep the blocks pending restoration.
        output.store("TemporaryBlocks", TemporaryBlock.CODEC.listOf(),
                new ArrayList<>(temporaryBlocks.values()));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Missing keys fall back to the values of a fresh spawn.
        entityData.set(DATA_PHASE, input.getIntOr("Phase", 1));
        entityData.set(DATA_APPLES, input.getIntOr("Apples", APPLES));
        // The map is cleared first, so a repeated load does not merge in old entries.
        temporaryBlocks.clear();
        input.read("TemporaryBlocks", TemporaryBlock.CODEC.listOf())
                .ifPresent(list -> list.forEach(b -> temporaryBlocks.put(b.pos(), b)));
        // Phase-two speed and bar colour are not saved, so they are re-applied here. A phase-one
        // save at one health or less re-arms totemPending, as hurtServer would have.
        if (getPhase() >= 2) applyPhaseTwo();
        else if (getHealth() <= 1f) totemPending = true;
        // The custom name is loaded by the superclass read, so the bar title is refreshed after
        // it.
        if (hasCustomName()) bossEvent.setName(barName());
    }
}
