/*
 * Runs the boss's whole fight, one server tick at a time. tick() counts down every cooldown,
 * releases due spikes, snares an incoming mace smash and starts a pending phase shift, then hands
 * control to the per-attack method for the current Action. While idle, chase() picks an attack
 * from distance, height, line of sight and random rolls. enter() switches the state, resets
 * stateTicks and mirrors the action on the boss. Each attack acts on fixed stateTicks offsets,
 * sets its own cooldowns when it ends and returns to NONE. pendingSpikes is shared state: cleave
 * and nova schedule spikes into it, and tickSpikes releases them later, even after the attack has
 * ended.
 */
package dev.talvilor.frostlord;

import dev.talvilor.LongRangeHurtByTargetGoal;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The brain of the boss: every attack as a small explicit state machine under one Goal.
 */
final class FrostLordFightGoal extends Goal {
    // Durations in ticks.
    static final int CLEAVE_LENGTH = 34;
    /**
     * Each *_HIT value is the stateTicks on which the damage lands, and each *_LENGTH value is
     * when the state ends. The hit is checked before the end in every attack method, so a HIT must
     * not exceed its LENGTH or it never fires.
     */
    static final int CLEAVE_HIT = 20;
    static final int SWEEP_LENGTH = 26;
    static final int SWEEP_HIT = 14;
    static final int NOVA_LENGTH = 40;
    static final int NOVA_HIT = 24;
    static final int BARRAGE_LENGTH = 50;
    /**
     * The charge direction is locked when the windup reaches this tick.
     */
    static final int WINDUP_LENGTH = 20;
    /**
     * A charge that never hits a wall ends at whichever cap comes first, 40 ticks or 26 blocks of
     * horizontal travel from chargeStart, and then no stun follows.
     */
    static final int CHARGE_MAX_TICKS = 40;
    static final double CHARGE_MAX_DISTANCE = 26.0;
    /**
     * Only phase one uses this stun length; in phase two tickStunned ends after 36 ticks.
     */
    static final int STUN_LENGTH = 50;
    static final int TOMB_LENGTH = 30;
    static final int TOMB_CAST = 18;
    /**
     * BLIZZARD_STORM is written to boss.blizzardTicks once, at BLIZZARD_START; the state itself
     * ends at BLIZZARD_LENGTH.
     */
    static final int BLIZZARD_LENGTH = 100;
    static final int BLIZZARD_START = 14;
    static final int BLIZZARD_STORM = 160;
    /**
     * boss.enterPhaseTwo runs at PHASE_SHIFT_BURST (40), and the state lasts until 70.
     */
    static final int PHASE_SHIFT_LENGTH = 70;
    static final int PHASE_SHIFT_BURST = 40;
    /**
     * Used for the ring that the wind-up snowflakes start from and for the circular damage check,
     * so both always agree.
     */
    static final double NOVA_RADIUS = 9.0;

    private final FrostLordEntity boss;

    /**
     * Holds the entity ids already struck by the current charge. It is cleared when the windup
     * ends, so each entity takes at most one hit per charge.
     */
    private final Set<Integer> chargeHits = new HashSet<>();
    /**
     * Processed every tick, whatever the state. Because canUse stays true while this list is not
     * empty, spikes keep erupting even after the target is lost.
     */
    private final List<PendingSpike> pendingSpikes = new ArrayList<>();

    /**
     * enter() sets stateTicks to 0 and tick() increments it before dispatching, so the first tick
     * an attack method sees has stateTicks == 1.
     */
    private FrostLordEntity.Action state = FrostLordEntity.Action.NONE;
    private int stateTicks;

    // Opening cooldowns, in ticks.
    private int meleeCooldown = 10;
    private int novaCooldown = 80;
    private int barrageCooldown = 60;
    private int chargeCooldown = 100;
    private int tombCooldown = 60;
    private int blizzardCooldown = 200;
    /**
     * Counts down only inside chase when the target is farther than 4.5 blocks; when it reaches 0
     * a new path is requested and the count resets to 8.
     */
    private int repathTicks;
    // Ticks until the next mace snare is allowed.
    private int snareCooldown;
    /**
     * chargeDir is a unit horizontal vector fixed at the end of the windup; chargeStart is where
     * the slide began and is used for the distance cap.
     */
    private Vec3 chargeDir = Vec3.ZERO;
    private Vec3 chargeStart = Vec3.ZERO;

    /**
     * pos is the planned spot, whose height is replaced by the ground found at spawn time; at is
     * the boss.tickCount on which the spike erupts.
     */
    private record PendingSpike(Vec3 pos, int at) {
    }

    FrostLordFightGoal(FrostLordEntity boss) {
        this.boss = boss;
        // The goal claims movement, looking and jumping, so no other goal that needs those flags
        // runs alongside it.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        // The goal stays active mid-attack, while spikes are pending or when a phase shift is
        // pending, even without a valid target, so an attack always plays out to its end.
        return boss.isAlive()
                && (boss.phaseShiftPending
                        || state != FrostLordEntity.Action.NONE
                        || !pendingSpikes.isEmpty()
                        || isValidTarget(boss.getTarget()));
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Every stateTicks timing and cooldown assumes tick() runs once per game tick.
        return true;
    }

    @Override
    public void stop() {
        // Pending spikes and cooldowns are kept across a stop; only the navigation and the state
        // are reset.
        boss.getNavigation().stop();
        if (boss.isAlive()) {
            enter(FrostLordEntity.Action.NONE);
        }
    }

    @Override
    public void tick() {
        // All logic spawns entities or particles through ServerLevel, so client copies do nothing.
        if (!(boss.level() instanceof ServerLevel level)) {
            return;
        }
        meleeCooldown--;
        novaCooldown--;
        barrageCooldown--;
        chargeCooldown--;
        tombCooldown--;
        blizzardCooldown--;
        // Spikes are released before the state logic, so spikes scheduled this tick (always at
        // least 2 ticks ahead) never fire in the same tick.
        tickSpikes(level);
        // An incoming mace smash is snared before the regular attack logic runs.
        snareCooldown--;
        // The snare does not change the state, so the current attack continues. Only a phase shift
        // suppresses it.
        if (snareCooldown <= 0 && state != FrostLordEntity.Action.PHASE_SHIFT) {
            LivingEntity smasher = incomingSmash(level);
            if (smasher != null) {
                snare(level, smasher);
            }
        }

        // The shift interrupts any attack at once, clears the storm counter and skips that
        // attack's cooldown update, because enter() discards the old state.
        if (boss.phaseShiftPending && state != FrostLordEntity.Action.PHASE_SHIFT) {
            boss.phaseShiftPending = false;
            boss.blizzardTicks = 0;
            enter(FrostLordEntity.Action.PHASE_SHIFT);
        }
        stateTicks++;
        LivingEntity target = boss.getTarget();
        // A lost or invalid target becomes null, so attacks already under way keep running without
        // aiming.
        if (!isValidTarget(target)) {
            target = null;
        }
        switch (state) {
            case NONE -> chase(target);
            case CLEAVE -> tickCleave(level, target);
            case SWEEP -> tickSweep(level, target);
            case NOVA -> tickNova(level, target);
            case BARRAGE -> tickBarrage(level, target);
            case CHARGE_WINDUP -> tickWindup(level, target);
            case CHARGE -> tickCharge(level);
            case STUNNED -> tickStunned(level);
            case TOMB -> tickTomb(level, target);
            case BLIZZARD -> tickBlizzard(level, target);
            case PHASE_SHIFT -> tickPhaseShift(level);
            default -> {
            }
        }
    }

    private boolean phaseTwo() {
        return boss.getPhase() >= 2;
    }

    /**
     * Navigation is stopped on entering any attack state, so the boss does not walk during a
     * swing; NONE leaves it alone so that chase can path.
     */
    void enter(FrostLordEntity.Action next) {
        state = next;
        stateTicks = 0;
        boss.setAction(next);
        if (next != FrostLordEntity.Action.NONE) {
            boss.getNavigation().stop();
        }
    }

    // ==================== Mace snare ====================

    /** An airborne entity holding a mace, above the boss and close enough to land a smash. */
    private boolean isSmashThreat(LivingEntity e) {
        if (!e.isAlive() || e == boss || !e.getMainHandItem().is(Items.MACE)) {
            return false;
        }
        if (e instanceof Player p && (p.isCreative() || p.isSpectator())) {
            return false;
        }
        // Only airborne attackers count; gliding or swimming ones don't.
        if (e.onGround() || e.isFallFlying() || e.isInWater()) {
            return false;
        }
        // Height is measured from the boss's mid-body, not from his feet.
        double dy = e.getY() - (boss.getY() + boss.getBbHeight() * 0.5);
        if (dy < 0.5) {
            return false; // Not above his midsection.
        }
        boolean falling = e.fallDistance > 1.5 || e.getDeltaMovement().y < -0.3;
        // Horizontal reach grows with height: at dy = 5 the attacker must be within 6.0 blocks.
        // Being more than 4 above the mid-body counts even when not falling yet.
        return horizontalDistance(e) < 4.0 + dy * 0.4 && (falling || dy > 4.0);
    }

    private @Nullable LivingEntity incomingSmash(ServerLevel level) {
        // Searches 8 blocks out on each side horizontally, and vertically from his feet to 18
        // blocks above the top of his box.
        AABB around = boss.getBoundingBox().inflate(8.0, 0.0, 8.0).expandTowards(0.0, 18.0, 0.0);
        // Returns the first match in the order the level lists them, so at most one smasher is
        // snared per tick.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, around, this::isSmashThreat)) {
            return e;
        }
        return null;
    }

    private void snare(ServerLevel level, LivingEntity smasher) {
        // When encase returns null the cooldown stays expired, so the snare is tried again on the
        // next tick.
        if (IceTomb.encase(level, boss, smasher) == null) {
            return; // Encasing failed.
        }
        snareCooldown = 60;
        boss.getLookControl().setLookAt(smasher, 60, 90);
        level.playSound(null, smasher.getX(), smasher.getY(), smasher.getZ(),
                FrostLord.CHARGE_UP.get(), boss.getSoundSource(), 2.0f, 1.2f);
        Vec3 hand = boss.leftHand();
        level.sendParticles(ParticleTypes.SNOWFLAKE, hand.x, hand.y, hand.z, 20, 0.3, 0.3, 0.3, 0.1);
    }

    // ==================== Default: pick an attack and walk ====================

    private void chase(@Nullable LivingEntity target) {
        if (target == null) {
            return;
        }
        // The checks below run in fixed priority each tick: blizzard, tomb, nova, melee, mid-range
        // cleave, barrage, charge. A roll like nextInt(30) == 0 gives a 1 in 30 chance per tick
        // once the other conditions hold.
        boss.getLookControl().setLookAt(target, 30, 30);
        double dist = horizontalDistance(target);
        double above = target.getY() - boss.getY();
        boolean p2 = phaseTwo();
        RandomSource random = boss.getRandom();

        // Phase two only: the blizzard.
        if (p2 && blizzardCooldown <= 0 && dist < 22.0 && random.nextInt(30) == 0) {
            enter(FrostLordEntity.Action.BLIZZARD);
            return;
        }
        // Phase two only: the ice tomb needs line of sight.
        if (p2 && tombCooldown <= 0 && dist < 22.0 && boss.getSensing().hasLineOfSight(target)
                && random.nextInt(25) == 0) {
            enter(FrostLordEntity.Action.TOMB);
            return;
        }
        // Nova fires when the target is inside 4.5 blocks or two or more players crowd him, at 1
        // in 8 per tick.
        if (novaCooldown <= 0 && (dist < 4.5 || crowdAround() >= 2) && random.nextInt(8) == 0) {
            enter(FrostLordEntity.Action.NOVA);
            return;
        }
        // Close melee has no random roll: it fires within 6.5 blocks, inside a 140-degree cone
        // ahead and under 4 blocks of height difference, and picks the sweep 1 time in 3.
        if (meleeCooldown <= 0 && dist < 6.5 && isInFront(target, 70.0f) && Math.abs(above) < 4.0) {
            enter(random.nextInt(3) == 0 ? FrostLordEntity.Action.SWEEP : FrostLordEntity.Action.CLEAVE);
            return;
        }
        // Mid range: an occasional cleave against a target straight ahead.
        if (meleeCooldown <= 0 && dist >= 6.5 && dist < 13.0 && Math.abs(above) < 3.0
                && isInFront(target, 30.0f) && random.nextInt(18) == 0) {
            enter(FrostLordEntity.Action.CLEAVE);
            return;
        }
        // The barrage comes far more often against targets high above him or after he was sniped.
        boolean sniped = boss.tickCount - boss.lastSniped < 100;
        if (barrageCooldown <= 0 && (dist > 10.0 || above > 3.5)
                && random.nextInt(above > 3.5 || sniped ? 4 : 20) == 0) {
            enter(FrostLordEntity.Action.BARRAGE);
            return;
        }
        // The charge needs 9 to 30 blocks of range, near-level ground and a clear line of sight.
        if (chargeCooldown <= 0 && dist > 9.0 && dist < 30.0 && Math.abs(above) < 3.0
                && boss.getSensing().hasLineOfSight(target) && random.nextInt(20) == 0) {
            enter(FrostLordEntity.Action.CHARGE_WINDUP);
            return;
        }
        // Close enough to strike: hold the ground and let cooldowns expire in place.
        if (dist < 4.5) {
            boss.getNavigation().stop();
            faceTarget(target, 8.0f);
        } else if (--repathTicks <= 0) {
            repathTicks = 8;
            LongRangeHurtByTargetGoal.approach(boss, target, 1.0);
        }
    }

    /** Counts survival players standing close around the boss. */
    private int crowdAround() {
        // Only players are counted, within 6 blocks horizontally and 2 blocks vertically of his
        // box; other mobs never trigger the crowd nova.
        return boss.level().getEntitiesOfClass(Player.class,
                boss.getBoundingBox().inflate(6.0, 2.0, 6.0),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator()).size();
    }

    // ==================== Frost cleave ====================

    private void tickCleave(ServerLevel level, @Nullable LivingEntity target) {
        // Timeline: he turns toward the target until tick 16, the charge-up sound plays at 6, the
        // swing at 16, the hit at 20, and the state ends at 34.
        if (target != null && stateTicks < CLEAVE_HIT - 4) {
            faceTarget(target, 10.0f);
        }
        if (stateTicks == CLEAVE_HIT - 14) {
            playSound(level, FrostLord.CHARGE_UP.get(), 2.0f, 0.8f);
        }
        if (stateTicks == CLEAVE_HIT - 4) {
            playSound(level, FrostLord.SWING.get(), 2.5f, 0.7f);
        }
        if (stateTicks == CLEAVE_HIT) {
            // The strike box spans 2.4 blocks each way around a point 4 blocks ahead, rising 4
            // blocks from there.
            Vec3 impact = boss.ahead(4.0, -0.6, 0.0);
            playSound(level, FrostLord.IMPACT.get(), 3.0f, 0.7f);
            groundBurst(level, impact, 30);
            AABB strike = new AABB(impact, impact).inflate(2.4, 0.0, 2.4).expandTowards(0.0, 4.0, 0.0);
            for (LivingEntity e : victims(level, strike)) {
                // A raised shield gets disabled and only halves the damage.
                float damage = phaseTwo() ? 20.0f : 17.0f;
                // With a broken guard the hit deals 8.5 in phase one or 10 in phase two.
                if (breakGuard(level, e)) {
                    damage *= 0.5f;
                }
                // The knock-up applies only when the damage was actually dealt.
                if (e.hurtServer(level, boss.damageSources().mobAttack(boss), damage)) {
                    e.push(0.0, 0.5, 0.0);
                    e.syncVelocity = true;
                }
            }
            // Lines of spikes along his facing. Phase 2 fans out three.
            float[] angles = phaseTwo() ? new float[] { -22.0f, 0.0f, 22.0f } : new float[] { 0.0f };
            int count = phaseTwo() ? 9 : 7;
            for (float angle : angles) {
                Vec3 dir = Vec3.directionFromRotation(0, boss.yBodyRot + angle);
                for (int i = 0; i < count; i++) {
                    Vec3 p = boss.position().add(dir.scale(5.5 + i * 1.6));
                    pendingSpikes.add(new PendingSpike(p, boss.tickCount + 2 + i * 2));
                }
            }
        }
        if (stateTicks >= CLEAVE_LENGTH) {
            // The cooldown also ticks down during the attack, but it is overwritten here, so it
            // counts from the end of the swing.
            meleeCooldown = phaseTwo() ? 22 : 34;
            enter(FrostLordEntity.Action.NONE);
        }
    }

    private void tickSpikes(ServerLevel level) {
        // Due spikes are removed before the ground check, so a spike with no ground within 4
        // blocks is dropped, not retried.
        Iterator<PendingSpike> it = pendingSpikes.iterator();
        while (it.hasNext()) {
            PendingSpike s = it.next();
            if (boss.tickCount < s.at()) {
                continue;
            }
            it.remove();
            BlockPos ground = groundBelow(level, s.pos(), 4);
            if (ground == null) {
                continue;
            }
            // Spawn on top of the ground found near the planned spot.
            FrostSpike.spawn(level, boss,
                    new Vec3(s.pos().x, ground.getY() + 1.0, s.pos().z),
                    phaseTwo() ? 12.0f : 10.0f);
        }
    }

    /** The topmost solid block with free space above, searched from range blocks above to range below. */
    static @Nullable BlockPos groundBelow(ServerLevel level, Vec3 p, int range) {
        // The scan starts at the block holding p.y + range and walks down 2 * range + 1 blocks.
        // E.g. range 4 at y 64.2 checks y 68 down to 60 and returns the first solid block with a
        // non-colliding block above.
        BlockPos.MutableBlockPos m = BlockPos.containing(p.x, p.y + range, p.z).mutable();
        for (int i = 0; i <= range * 2; i++) {
            BlockState state = level.getBlockState(m);
            if (!state.getCollisionShape(level, m).isEmpty()
                    && level.getBlockState(m.above()).getCollisionShape(level, m.above()).isEmpty()) {
                return m.immutable();
            }
            m.move(0, -1, 0);
        }
        return null;
    }

    // ==================== Shield check ====================

    /**
     * Disables the shield of a blocking entity and makes it stop blocking.
     * Returns whether a guard was broken.
     */
    private boolean breakGuard(ServerLevel level, LivingEntity e) {
        // Returns true even when the item has no BLOCKS_ATTACKS component; the entity is still
        // made to stop using it.
        if (!e.isBlocking()) {
            return false;
        }
        ItemStack shield = e.getItemBlockingWith();
        if (shield == null) {
            return false;
        }
        BlocksAttacks blocks = shield.get(DataComponents.BLOCKS_ATTACKS);
        if (blocks != null) {
            blocks.disable(level, e, 5.0f, shield);
        }
        e.stopUsingItem();
        return true;
    }

    // ==================== Frost sweep ====================

    private void tickSweep(ServerLevel level, @Nullable LivingEntity target) {
        // Timeline: he turns toward the target until tick 8, the swing sound plays at 10, the hit
        // lands at 14, and the state ends at 26.
        if (target != null && stateTicks < SWEEP_HIT - 6) {
            faceTarget(target, 10.0f);
        }
        if (stateTicks == SWEEP_HIT - 4) {
            playSound(level, FrostLord.SWING.get(), 2.5f, 0.85f);
        }
        if (stateTicks == SWEEP_HIT) {
            // The box inflates his bounding box by 6.5; the 6.8-block centre distance then trims
            // its corners, and the 105-degree limit leaves a 210-degree arc ahead.
            AABB sweep = boss.getBoundingBox().inflate(6.5, 0.5, 6.5);
            for (LivingEntity e : victims(level, sweep)) {
                if (horizontalDistance(e) > 6.8 || !isInFront(e, 105.0f)) {
                    continue;
                }
                if (e.hurtServer(level, boss.damageSources().mobAttack(boss),
                        phaseTwo() ? 15.0f : 13.0f)) {
                    // Knocked sideways and frozen.
                    Vec3 f = Vec3.directionFromRotation(0, boss.yBodyRot);
                    // (f.z, -f.x) is perpendicular to his facing. E.g. facing +z, f = (0, 0, 1)
                    // and the push is (1.3, 0.45, 0.4): mostly sideways and slightly forward.
                    e.push(f.z * 1.3 + f.x * 0.4, 0.45, -f.x * 1.3 + f.z * 0.4);
                    e.syncVelocity = true;
                    // The frozen timer is raised to the freezing threshold but never lowered.
                    e.setTicksFrozen(Math.max(e.getTicksFrozen(), e.getTicksRequiredToFreeze()));
                }
            }
            Vec3 arc = boss.ahead(3.5, 0.0, 2.0);
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, arc.x, arc.y, arc.z, 3, 1.5, 0.2, 1.5, 0.0);
            level.sendParticles(ParticleTypes.SNOWFLAKE, arc.x, arc.y, arc.z, 30, 2.5, 0.4, 2.5, 0.05);
        }
        if (stateTicks >= SWEEP_LENGTH) {
            meleeCooldown = phaseTwo() ? 18 : 28;
            enter(FrostLordEntity.Action.NONE);
        }
    }

    // ==================== Ice nova ====================

    private void tickNova(ServerLevel level, @Nullable LivingEntity target) {
        // Timeline: the charge sound plays at tick 2, he turns until 8, the inward snowflakes
        // stream from 4 to 23, the blast hits at 24, and the state ends at 40.
        if (target != null && stateTicks < NOVA_HIT - 16) {
            faceTarget(target, 8.0f);
        }
        if (stateTicks == NOVA_HIT - 22) {
            playSound(level, FrostLord.CHARGE_UP.get(), 3.0f, 0.6f);
        }
        // Wind-up: snowflakes stream inward from the edge of the nova.
        if (stateTicks >= NOVA_HIT - 20 && stateTicks < NOVA_HIT) {
            for (int i = 0; i < 10; i++) {
                double a = boss.getRandom().nextDouble() * Math.PI * 2;
                double x = boss.getX() + Math.cos(a) * NOVA_RADIUS;
                double z = boss.getZ() + Math.sin(a) * NOVA_RADIUS;
                // With a count of 0 the offsets act as one particle's velocity, here pointing back
                // toward the boss.
                level.sendParticles(ParticleTypes.SNOWFLAKE, x, boss.getY() + 0.3, z,
                        0, -Math.cos(a) * 0.5, 0.0, -Math.sin(a) * 0.5, 1.0);
            }
        }
        if (stateTicks == NOVA_HIT) {
            playSound(level, FrostLord.NOVA.get(), 4.0f, 0.6f);
            playSound(level, FrostLord.IMPACT.get(), 3.0f, 0.6f);
            Vec3 c = boss.position();
            groundBurst(level, boss.ahead(1.5, -0.5, 0.0), 40);
            for (int i = 0; i < 48; i++) {
                double a = 2.0 * Math.PI * i / 48.0;
                level.sendParticles(ParticleTypes.SNOWFLAKE, c.x, c.y + 0.4, c.z,
                        0, Math.cos(a) * 0.9, 0.05, Math.sin(a) * 0.9, 1.0);
                level.sendParticles(ParticleTypes.CLOUD, c.x + Math.cos(a) * 2.0, c.y + 0.3, c.z + Math.sin(a) * 2.0,
                        0, Math.cos(a) * 0.5, 0.0, Math.sin(a) * 0.5, 1.0);
            }
            for (LivingEntity e : victims(level, boss.getBoundingBox().inflate(NOVA_RADIUS, 2.0, NOVA_RADIUS))) {
                // Only horizontal distance counts, since the victim's own Y is used for the
                // centre.
                if (e.distanceToSqr(c.x, e.getY(), c.z) > NOVA_RADIUS * NOVA_RADIUS) {
                    continue; // inflate is a box, not a circle
                }
                if (!e.hurtServer(level, boss.damageSources().indirectMagic(boss, boss),
                        phaseTwo() ? 12.0f : 10.0f)) {
                    continue;
                }
                // Freeze, slow and push away from the center.
                e.setTicksFrozen(Math.max(e.getTicksFrozen(), e.getTicksRequiredToFreeze() + 100));
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1));
                Vec3 away = e.position().subtract(c).multiply(1.0, 0.0, 1.0);
                // A victim within 0.01 blocks of the centre has no direction, so it is pushed
                // along +x instead of normalizing a zero vector.
                Vec3 dir = away.lengthSqr() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : away.normalize();
                e.push(dir.x * 0.9, 0.35, dir.z * 0.9);
                e.syncVelocity = true;
            }
            // Phase 2: the nova leaves a ring of spikes.
            if (phaseTwo()) {
                for (int i = 0; i < 8; i++) {
                    // Eight spikes at radius 6, turned 22.5 degrees off the axes, all erupting 4
                    // ticks after the blast.
                    double a = 2.0 * Math.PI * i / 8.0 + Math.PI / 8.0;
                    pendingSpikes.add(new PendingSpike(c.add(Math.cos(a) * 6.0, 0.0, Math.sin(a) * 6.0),
                            boss.tickCount + 4));
                }
            }
        }
        if (stateTicks >= NOVA_LENGTH) {
            novaCooldown = phaseTwo() ? 140 : 180;
            // The nova also holds off melee for at least 10 ticks without shortening a longer
            // melee cooldown.
            meleeCooldown = Math.max(meleeCooldown, 10);
            enter(FrostLordEntity.Action.NONE);
        }
    }

    // ==================== Icicle barrage ====================

    private void tickBarrage(ServerLevel level, @Nullable LivingEntity target) {
        if (target != null) {
            faceTarget(target, 6.0f);
        }
        if (stateTicks == 8) {
            playSound(level, FrostLord.ICICLE_FORM.get(), 3.0f, 0.6f);
        }
        // Volleys fire from tick 10 to 40. Phase one fires on multiples of 4 (12 to 40, eight
        // volleys); phase two on multiples of 3 (12 to 39, ten volleys).
        if (stateTicks >= BARRAGE_LENGTH - 40 && stateTicks <= BARRAGE_LENGTH - 10 && stateTicks % (phaseTwo() ? 3 : 4) == 0) {
            // Aim at a random nearby player, leading their movement.
            List<Player> players = level.getEntitiesOfClass(Player.class,
                    boss.getBoundingBox().inflate(28.0, 16.0, 28.0),
                    p -> p.isAlive() && !p.isCreative() && !p.isSpectator());
            // Every other volley goes to a far-away target instead.
            boolean farTarget = target != null && horizontalDistance(target) > 28.0
                    && stateTicks % (phaseTwo() ? 6 : 8) == 0;
            LivingEntity aim = players.isEmpty() || farTarget ? target
                    : players.get(boss.getRandom().nextInt(players.size()));
            if (aim != null) {
                RandomSource r = boss.getRandom();
                // Aims where the target would be after 14 more ticks at its current horizontal
                // speed.
                Vec3 lead = aim.getDeltaMovement().multiply(1.0, 0.0, 1.0).scale(14.0);
                // Every third volley lands tight on the lead; the rest scatter around it.
                double spread = stateTicks % (phaseTwo() ? 9 : 12) == 0 ? 0.3 : 2.6;
                Vec3 at = aim.position().add(lead).add(
                        (r.nextDouble() - 0.5) * 2.0 * spread, 0.0, (r.nextDouble() - 0.5) * 2.0 * spread);
                Icicle.spawn(level, boss, at, phaseTwo() ? 9.0f : 8.0f);
            }
        }
        if (stateTicks >= BARRAGE_LENGTH) {
            barrageCooldown = phaseTwo() ? 120 : 160;
            // A recent snipe always gives 70, in either phase.
            if (boss.tickCount - boss.lastSniped < 100) {
                barrageCooldown = 70;
            }
            enter(FrostLordEntity.Action.NONE);
        }
    }

    // ==================== Charge (windup, slide, crash) ====================

    private void tickWindup(ServerLevel level, @Nullable LivingEntity target) {
        if (target != null) {
            faceTarget(target, 10.0f);
        }
        if (stateTicks == 2) {
            playSound(level, FrostLord.CHARGE_UP.get(), 2.5f, 0.7f);
        }
        // Ice bursts just behind him every 4 ticks as a telegraph.
        if (stateTicks % 4 == 0) {
            groundBurst(level, boss.ahead(-1.0, 0.8, 0.0), 6);
        }
        if (stateTicks >= WINDUP_LENGTH) {
            // The target's position at the end of the windup fixes the path; later movement by the
            // target does not steer the charge.
            Vec3 dir = target != null
                    ? new Vec3(target.getX() - boss.getX(), 0.0, target.getZ() - boss.getZ())
                    : Vec3.directionFromRotation(0, boss.getYRot());
            // If there is no target, or the target is nearly on top of him, he charges along his
            // current yaw.
            chargeDir = dir.lengthSqr() < 1.0E-4
                    ? Vec3.directionFromRotation(0, boss.getYRot())
                    : dir.normalize();
            chargeDir = new Vec3(chargeDir.x, 0, chargeDir.z).normalize();
            chargeStart = boss.position();
            chargeHits.clear();
            FrostLord.roar(level, boss.getX(), boss.getY() + 6.0, boss.getZ(), 3.0f, 0.85f);
            enter(FrostLordEntity.Action.CHARGE);
        }
    }

    private void tickCharge(ServerLevel level) {
        // atan2(z, x) minus 90 degrees converts the direction into the entity yaw convention, the
        // same formula faceTarget uses.
        float yaw = (float) (Mth.atan2(chargeDir.z, chargeDir.x) * (180.0 / Math.PI)) - 90.0f;
        setRotation(yaw);
        // Driven by velocity, not navigation.
        double speed = phaseTwo() ? 0.68 : 0.58;
        Vec3 motion = boss.getDeltaMovement();
        // Only the horizontal velocity is overwritten each tick, so gravity and falling still act.
        boss.setDeltaMovement(chargeDir.x * speed, motion.y, chargeDir.z * speed);
        if (stateTicks % 6 == 0) {
            playSound(level, FrostLord.SLIDE.get(), 2.0f, 0.7f);
        }
        level.sendParticles(ParticleTypes.SNOWFLAKE, boss.getX(), boss.getY() + 0.2, boss.getZ(),
                6, 1.2, 0.1, 1.2, 0.02);

        // Hitbox around the weapon tip ahead of him; each entity is hit once per charge.
        Vec3 tip = boss.ahead(3.8, -0.3, 2.2);
        for (LivingEntity e : victims(level, new AABB(tip, tip).inflate(1.9, 2.2, 1.9))) {
            if (!chargeHits.add(e.getId())) {
                continue;
            }
            if (e.hurtServer(level, boss.damageSources().mobAttack(boss),
                    phaseTwo() ? 17.0f : 15.0f)) {
                e.push(chargeDir.x * 1.6, 0.6, chargeDir.z * 1.6);
                e.syncVelocity = true;
                playSound(level, FrostLord.IMPACT.get(), 1.6f, 1.1f);
            }
        }

        // Collisions in the first 3 ticks are ignored, so starting against a wall does not stun
        // him at once.
        boolean crashed = stateTicks > 3 && boss.horizontalCollision;
        if (crashed) {
            playSound(level, FrostLord.SHATTER.get(), 3.0f, 0.7f);
            playSound(level, FrostLord.IMPACT.get(), 3.0f, 0.6f);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()),
                    tip.x, tip.y, tip.z, 40, 0.8, 0.8, 0.8, 0.2);
            level.sendParticles(ParticleTypes.EXPLOSION, tip.x, tip.y, tip.z, 1, 0.0, 0.0, 0.0, 0.0);
            boss.setDeltaMovement(Vec3.ZERO);
            // The cooldown is set before the stun, so the stun time also counts toward it.
            chargeCooldown = phaseTwo() ? 120 : 170;
            enter(FrostLordEntity.Action.STUNNED);
        } else if (stateTicks >= CHARGE_MAX_TICKS || boss.position().subtract(chargeStart).horizontalDistance() > CHARGE_MAX_DISTANCE) {
            chargeCooldown = phaseTwo() ? 120 : 170;
            enter(FrostLordEntity.Action.NONE);
        }
    }

    private void tickStunned(ServerLevel level) {
        if (stateTicks % 10 == 0) {
            Vec3 head = boss.crown();
            level.sendParticles(ParticleTypes.CRIT, head.x, head.y, head.z, 5, 0.6, 0.3, 0.6, 0.05);
        }
        // Crit particles over his crown every 10 ticks; the stun lasts 50 ticks, or 36 in phase
        // two.
        if (stateTicks >= (phaseTwo() ? 36 : STUN_LENGTH)) {
            enter(FrostLordEntity.Action.NONE);
        }
    }

    // ==================== Ice tomb ====================

    private void tickTomb(ServerLevel level, @Nullable LivingEntity target) {
        if (target != null) {
            faceTarget(target, 10.0f);
        }
        if (stateTicks == 4) {
            playSound(level, FrostLord.CHARGE_UP.get(), 2.0f, 1.0f);
        }
        // The target is marked with snowflakes from tick 5 to 17. At tick 18 the cast needs line
        // of sight and under 24 blocks; otherwise it fizzles, but the cooldown below still
        // applies.
        if (target != null && stateTicks > 4 && stateTicks < TOMB_CAST) {
            level.sendParticles(ParticleTypes.SNOWFLAKE, target.getX(), target.getY() + 1.0, target.getZ(),
                    6, 0.6, 1.0, 0.6, 0.02);
        }
        if (stateTicks == TOMB_CAST && target != null && boss.getSensing().hasLineOfSight(target)
                && horizontalDistance(target) < 24.0) {
            IceTomb.encase(level, boss, target);
        }
        if (stateTicks >= TOMB_LENGTH) {
            tombCooldown = 320; // 16 s
            // min() can only shorten the charge cooldown, never extend it.
            chargeCooldown = Math.min(chargeCooldown, 10); // a charge may follow soon after
            enter(FrostLordEntity.Action.NONE);
        }
    }

    // ==================== Blizzard (phase two only) ====================

    private void tickBlizzard(ServerLevel level, @Nullable LivingEntity target) {
        // Timeline: the roar at tick 4, turning until 10, the storm starting at 14, and the state
        // ending at 100.
        if (target != null && stateTicks < BLIZZARD_START - 4) {
            faceTarget(target, 6.0f);
        }
        if (stateTicks == BLIZZARD_START - 10) {
            FrostLord.roar(level, boss.getX(), boss.getY() + 6.0, boss.getZ(), 5.0f, 0.6f);
        }
        if (stateTicks == BLIZZARD_START) {
            boss.blizzardTicks = BLIZZARD_STORM;
            Vec3 c = boss.crown();
            level.sendParticles(ParticleTypes.SNOWFLAKE, c.x, c.y + 2.0, c.z, 80, 1.0, 1.0, 1.0, 0.4);
        }
        if (stateTicks >= BLIZZARD_LENGTH) {
            blizzardCooldown = 600; // 30 s
            enter(FrostLordEntity.Action.NONE);
        }
    }

    // ==================== Phase shift ====================

    private void tickPhaseShift(ServerLevel level) {
        // Sound at tick 1, rising chimes on ticks 20, 25, 30 and 35 (pitch 0.7 to 0.85), phase two
        // at 40, end at 70.
        if (stateTicks == 1) {
            playSound(level, FrostLord.IMPACT.get(), 2.5f, 0.5f);
        }
        if (stateTicks > 16 && stateTicks < PHASE_SHIFT_BURST && stateTicks % 5 == 0) {
            playSound(level, FrostLord.TOMB_FORM.get(), 1.5f, 0.5f + stateTicks / 100.0f);
            level.sendParticles(ParticleTypes.SNOWFLAKE, boss.getX(), boss.getY() + 2.0, boss.getZ(),
                    20, 1.5, 1.5, 1.5, 0.02);
        }
        if (stateTicks == PHASE_SHIFT_BURST) {
            boss.enterPhaseTwo(level);
        }
        if (stateTicks >= PHASE_SHIFT_LENGTH) {
            // Phase two opens with the tomb and blizzard on short cooldowns.
            tombCooldown = 30;
            blizzardCooldown = 160;
            enter(FrostLordEntity.Action.NONE);
        }
    }

    // ==================== Helpers ====================

    private void groundBurst(ServerLevel level, Vec3 at, int count) {
        // Ground is searched 3 blocks up and down. Without ground the burst uses at.y and skips
        // the particles taken from the ground block.
        BlockPos ground = groundBelow(level, at, 3);
        double y = ground != null ? ground.getY() + 1.0 : at.y;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()),
                at.x, y + 0.1, at.z, count, 0.8, 0.1, 0.8, 0.2);
        level.sendParticles(ParticleTypes.SNOWFLAKE, at.x, y + 0.2, at.z, count / 2, 0.8, 0.2, 0.8, 0.08);
        if (ground != null) {
            BlockState state = level.getBlockState(ground);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    at.x, y + 0.1, at.z, count / 2, 0.8, 0.1, 0.8, 0.15);
        }
    }

    private List<LivingEntity> victims(ServerLevel level, AABB box) {
        // Hits any living entity except the boss, other FrostLordEntity instances and creative or
        // spectator players, so other mobs are hit too.
        return level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != boss && e.isAlive() && !(e instanceof FrostLordEntity)
                        && !(e instanceof Player p && (p.isCreative() || p.isSpectator())));
    }

    private boolean isValidTarget(@Nullable LivingEntity target) {
        if (target == null || !target.isAlive()) {
            return false;
        }
        if (target instanceof Player p && (p.isCreative() || p.isSpectator())) {
            return false;
        }
        // Compares squared distance against 128 squared, with the target counting in three
        // dimensions.
        return boss.distanceToSqr(target) < 128.0 * 128.0;
    }

    private double horizontalDistance(LivingEntity target) {
        double dx = target.getX() - boss.getX();
        double dz = target.getZ() - boss.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private boolean isInFront(LivingEntity target, float maxAngle) {
        // Wraps the angle between the direction to the target and his body yaw into -180..180;
        // maxAngle 70 means a 140-degree cone.
        float yaw = (float) (Mth.atan2(target.getZ() - boss.getZ(), target.getX() - boss.getX()) * (180.0 / Math.PI)) - 90.0f;
        return Math.abs(Mth.wrapDegrees(yaw - boss.yBodyRot)) < maxAngle;
    }

    private void faceTarget(LivingEntity target, float maxTurn) {
        float yaw = (float) (Mth.atan2(target.getZ() - boss.getZ(), target.getX() - boss.getX()) * (180.0 / Math.PI)) - 90.0f;
        // Turns at most maxTurn degrees per tick, e.g. 10 gives 200 degrees per second at 20 ticks
        // per second.
        setRotation(Mth.approachDegrees(boss.getYRot(), yaw, maxTurn));
    }

    private void setRotation(float yaw) {
        // Body and head yaw are set with the main yaw because isInFront and the spike lines read
        // yBodyRot.
        boss.setYRot(yaw);
        boss.yBodyRot = yaw;
        boss.yHeadRot = yaw;
    }

    private void playSound(ServerLevel level, SoundEvent sound, float volume, float pitch) {
        // The sound plays 3 blocks above his feet, and the null player means no one is left out.
        level.playSound(null, boss.getX(), boss.getY() + 3.0, boss.getZ(), sound, boss.getSoundSource(), volume, pitch);
    }

    private static int surfaceY(ServerLevel level, double x, double z) {
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
    }
}
