/*
 * Runs the boss's whole fight as one goal that updates every tick. Each tick it counts down six
 * attack cooldowns and lets the phase-shift, collapse and stagger flags on the boss preempt the
 * current action. It then hands control to the tick method for the current state. The idle state
 * chases the target and picks an attack by distance, facing and random rolls. Each attack plays a
 * telegraph, applies its hit on a fixed frame, sets its own cooldown and returns to idle through
 * enter. stateTicks is reset by enter and read by every state as the shared clock.
 */
package dev.talvilor.stiltmother;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.spider.CaveSpider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Drives the boss: the attack-state machine, per-attack cooldowns, chase, and shared queries. The
 * real logic lives in the per-state ticks.
 */
final class StiltmotherFightGoal extends Goal {
    // Durations and hit frames, in ticks.
    private static final int STAB_LENGTH = 30;
    /**
     * A state's first tick sees stateTicks 1, because enter zeroes it and tick increments it
     * before dispatch. A hit frame of 18 therefore lands on the eighteenth tick the state runs.
     */
    private static final int STAB_HIT = 18;

    private static final int SWEEP_LENGTH = 32;
    private static final int SWEEP_HIT = 17;

    private static final int CRUSH_LENGTH = 30;
    private static final int CRUSH_HIT = 12;

    private static final int SPIT_LENGTH = 24;
    private static final int SPIT_SHOT = 12;

    private static final int POUNCE_LAUNCH = 16;
    /**
     * Upper bound on the whole pounce state, so the landing hit still happens if the boss never
     * reports touching ground.
     */
    private static final int POUNCE_MAX = 60;

    private static final int BROOD_LENGTH = 40;
    private static final int BROOD_SPAWN = 22;

    private static final int STAGGER_LENGTH = 16;
    private static final int COLLAPSE_LENGTH = 140;
    private static final int RISE_LENGTH = 24;
    private static final int SCREECH_LENGTH = 40;
    private static final int SCREECH_PEAK = 20;

    private final StiltmotherEntity boss;

    /**
     * Changed only through enter, which also mirrors it onto the boss with setAction.
     */
    private StiltmotherEntity.Action state = StiltmotherEntity.Action.NONE;
    private int stateTicks;

    // Per-attack cooldowns, all counting down every tick regardless of state.
    private int stabCooldown = 30;
    private int sweepCooldown = 40;
    private int spitCooldown = 60;
    /**
     * Starting at zero makes the crush available at once; it is gated instead by underBodyTicks
     * building up in chase. All cooldowns may run below zero, and the checks treat any value of
     * zero or less as ready.
     */
    private int crushCooldown = 0;
    private int pounceCooldown = 100;
    private int broodCooldown = 200;

    /**
     * Counts consecutive chase ticks with the target within 2.6 blocks horizontally. Any tick
     * outside that range, or with no target, resets it to zero.
     */
    private int underBodyTicks;
    private int repathTicks;

    /**
     * Captured when the stab is chosen, so the telegraph ring and the hit stay at that spot even
     * if the target moves away.
     */
    private Vec3 stabTarget = Vec3.ZERO;
    /**
     * Separates the wind-up half of tickPounce from the flight half. It is cleared right after
     * entering POUNCE.
     */
    private boolean pounceLaunched;

    StiltmotherFightGoal(StiltmotherEntity boss) {
        this.boss = boss;
        // Claiming MOVE, LOOK and JUMP keeps other goals that need those controls from running
        // while the fight goal is active.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    // ------------------------------------------------------------------ Goal plumbing

    @Override
    public boolean canUse() {
        // The goal stays active while any event is pending or a state other than NONE is playing,
        // so an attack already started finishes even after the target becomes invalid.
        return boss.isAlive()
                && (boss.phaseShiftPending
                || boss.collapsePending
                || boss.staggerPending
                || this.state != StiltmotherEntity.Action.NONE
                || this.isValidTarget(boss.getTarget()));
    }

    @Override
    public boolean canContinueToUse() {
        return this.canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Every frame number and cooldown assumes one tick call per game tick.
        return true;
    }

    @Override
    public void stop() {
        boss.getNavigation().stop();
        // Returning the state to NONE also clears the action shown on the boss, so it does not
        // stay stuck in an attack pose.
        if (boss.isAlive()) {
            this.enter(StiltmotherEntity.Action.NONE);
        }
    }

    @Override
    public void tick() {
        // All fight logic runs on the server only.
        if (!(boss.level() instanceof ServerLevel level)) {
            return;
        }

        // Cooldowns tick down during every state, so a cooldown set when one attack ends keeps
        // running while other attacks play.
        this.stabCooldown--;
        this.sweepCooldown--;
        this.spitCooldown--;
        this.crushCooldown--;
        this.pounceCooldown--;
        this.broodCooldown--;

        // Scripted events from hits / the tick logic preempt whatever else is happening.
        if (boss.phaseShiftPending && this.state != StiltmotherEntity.Action.SCREECH) {
            // Priority is phase shift, then collapse, then stagger. A flag is cleared only when
            // its state is entered, so a collapse or stagger blocked by SCREECH or COLLAPSE stays
            // pending until that state ends.
            boss.phaseShiftPending = false;
            this.enter(StiltmotherEntity.Action.SCREECH);
        } else if (boss.collapsePending && this.state != StiltmotherEntity.Action.COLLAPSE
                && this.state != StiltmotherEntity.Action.SCREECH) {
            boss.collapsePending = false;
            // Clearing the stagger here drops a stagger raised together with the collapse, so it
            // cannot fire once the collapse ends.
            boss.staggerPending = false;
            this.enter(StiltmotherEntity.Action.COLLAPSE);
            this.playSound(level, Stiltmother.THUD.get(), 3.0F, 0.7F);
        } else if (boss.staggerPending && this.state != StiltmotherEntity.Action.COLLAPSE
                && this.state != StiltmotherEntity.Action.SCREECH) {
            boss.staggerPending = false;
            this.enter(StiltmotherEntity.Action.STAGGER);
        }

        this.stateTicks++;
        LivingEntity target = boss.getTarget();
        // A target that is dead, in creative or spectator mode, or 48 or more blocks away is
        // treated as no target, and the attack ticks handle null.
        if (!this.isValidTarget(target)) {
            target = null;
        }

        switch (this.state) {
            case NONE -> this.chase(target);
            case STAB_LEFT, STAB_RIGHT -> this.tickStab(level);
            case SWEEP -> this.tickSweep(level, target);
            case CRUSH -> this.tickCrush(level);
            case SPIT -> this.tickSpit(level, target);
            case POUNCE -> this.tickPounce(level, target);
            case BROOD -> this.tickBrood(level, target);
            // STAGGER and RISE have no effects of their own; they only hold the boss in place for
            // their length.
            case STAGGER -> this.finishAfter(STAGGER_LENGTH);
            case COLLAPSE -> this.tickCollapse(level);
            case RISE -> this.finishAfter(RISE_LENGTH);
            case SCREECH -> this.tickScreech(level);
        }
    }

    // ------------------------------------------------------------------ Shared helpers

    private boolean phaseTwo() {
        return boss.getPhase() >= 2;
    }

    /**
     * Stopping navigation for every state except NONE keeps attacks stationary. The pounce moves
     * the boss by velocity instead.
     */
    private void enter(StiltmotherEntity.Action next) {
        this.state = next;
        this.stateTicks = 0;
        boss.setAction(next);
        if (next != StiltmotherEntity.Action.NONE) {
            boss.getNavigation().stop();
        }
    }

    /** Returns to the idle chase state once an attack plays out. */
    private void finishAfter(int length) {
        if (this.stateTicks >= length) {
            this.enter(StiltmotherEntity.Action.NONE);
        }
    }

    /**
     * Checks run in priority order: crush, sweep, stab, pounce, brood, spit, then walking. The
     * first that passes enters its state and returns.
     */
    private void chase(@Nullable LivingEntity target) {
        if (target == null) {
            this.underBodyTicks = 0;
            return;
        }
        boss.getLookControl().setLookAt(target, 30.0F, 30.0F);
        double dist = this.horizontalDistance(target);
        boolean p2 = this.phaseTwo();

        // Standing under the body long enough means trouble: crush straight down.
        this.underBodyTicks = dist < 2.6 ? this.underBodyTicks + 1 : 0;
        // The target must stay under the body for more than 24 consecutive ticks, or 14 in phase
        // two. For example, in phase one it needs 25 ticks.
        if (this.underBodyTicks > (p2 ? 14 : 24) && this.crushCooldown <= 0) {
            this.enter(StiltmotherEntity.Action.CRUSH);
            return;
        }

        // The sweep has no random roll; it fires as soon as its cooldown is ready and the target
        // is 2.0 to 6.5 blocks away within 80 degrees of the body's facing.
        if (this.sweepCooldown <= 0 && dist > 2.0 && dist < 6.5 && this.isInFront(target, 80.0F)) {
            this.enter(StiltmotherEntity.Action.SWEEP);
            return;
        }

        // Rolls a 1 in 10 chance each tick, or 1 in 6 in phase two. Leg 0 strikes the left side
        // and leg 4 the right; if that leg is broken, the other side is tried.
        if (this.stabCooldown <= 0 && dist > 2.5 && dist < 10.0 && boss.getRandom().nextInt(p2 ? 6 : 10) == 0) {
            this.stabTarget = target.position();
            boolean left = this.isOnLeftSide(target);
            int leg = left ? 0 : 4;
            if (boss.isLegBroken(leg)) {
                left = !left;
                leg = left ? 0 : 4;
            }
            if (!boss.isLegBroken(leg)) {
                this.enter(left ? StiltmotherEntity.Action.STAB_LEFT : StiltmotherEntity.Action.STAB_RIGHT);
                return;
            }
            // Both stabbing legs are broken, so the stab is skipped for 40 ticks and the remaining
            // checks still run this tick.
            this.stabCooldown = 40;
        }

        // Pounce: phase 2 only, from mid range.
        if (p2
                && this.pounceCooldown <= 0
                && dist > 8.0
                && dist < 22.0
                && boss.onGround()
                && boss.getSensing().hasLineOfSight(target)
                && boss.getRandom().nextInt(20) == 0) {
            this.enter(StiltmotherEntity.Action.POUNCE);
            this.pounceLaunched = false;
            return;
        }

        // Brood call: phase 2 only, at random once off cooldown.
        if (p2
                && this.broodCooldown <= 0
                && boss.getRandom().nextInt(40) == 0) {
            this.enter(StiltmotherEntity.Action.BROOD);
            return;
        }

        if (this.spitCooldown <= 0
                && dist > 6.0
                && dist < 26.0
                && boss.getSensing().hasLineOfSight(target)
                && boss.getRandom().nextInt(25) == 0) {
            this.enter(StiltmotherEntity.Action.SPIT);
            return;
        }

        // Otherwise walk to melee range, re-pathing periodically.
        if (dist < 1.5) {
            // Inside 1.5 blocks the boss stops. Farther away it re-paths every 8 ticks; the
            // pre-decrement makes it re-path immediately when the counter has already run out.
            boss.getNavigation().stop();
        } else if (--this.repathTicks <= 0) {
            this.repathTicks = 8;
            boss.getNavigation().moveTo(target, 1.0);
        }
    }

    // ------------------------------------------------------------------ Attack 1: pierce stab

    private void tickStab(ServerLevel level) {
        // Warning telegraph: a ring of dust beneath where the leg will punch down, so the player can
        // read - and dodge - the strike before it lands.
        if (this.stateTicks < STAB_HIT && this.stateTicks % 2 == 0) {
            // Until the hit frame, a ring of 10 points spaced 36 degrees apart, with radius 1.3,
            // is drawn every other tick.
            final int ringPoints = 10;
            for (int i = 0; i < ringPoints; i++) {
                double angle = Math.PI * 2.0 * i / ringPoints;
                double rx = Math.cos(angle) * 1.3;
                double rz = Math.sin(angle) * 1.3;
                level.sendParticles(new DustParticleOptions(0xC01818, 1.4f),
                        stabTarget.x + rx, stabTarget.y + 0.1, stabTarget.z + rz, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
        if (this.stateTicks == 4) {
            this.playSound(level, Stiltmother.CHITTER.get(), 2.0F, 1.0F);
        }
        if (this.stateTicks == STAB_HIT) {
            this.playSoundAt(level, this.stabTarget, Stiltmother.STAB.get(), 2.5F, 0.8F);

            // Ground-block shards under the strike location.
            BlockState ground = level.getBlockState(BlockPos.containing(
                    stabTarget.x, stabTarget.y - 0.5, stabTarget.z));
            // The shards use the block half a block below the strike point and are skipped over
            // air.
            if (!ground.isAir()) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        stabTarget.x, stabTarget.y + 0.1, stabTarget.z, 30, 0.8, 0.1, 0.8, 0.2);
            }

            // Starts as a point at stabTarget and grows 1.5 each way horizontally, giving a 3 by 3
            // footprint. It is then extended 2.5 up and shifted 0.5 down, so it spans from 0.5
            // below the point to 2.0 above it.
            AABB box = new AABB(this.stabTarget, this.stabTarget)
                    .inflate(1.5, 0.0, 1.5)
                    .expandTowards(0.0, 2.5, 0.0)
                    .move(0.0, -0.5, 0.0);
            for (LivingEntity e : this.victims(level, box)) {
                // Everything in the box is hit, with no facing check, for 14 damage or 17 in phase
                // two.
                e.hurtServer(level, boss.damageSources().mobAttack(boss), this.phaseTwo() ? 17.0F : 14.0F);
            }
        }
        if (this.stateTicks >= STAB_LENGTH) {
            // The cooldown only starts when the attack ends, so in phase one stabs are at least 30
            // + 60 ticks apart.
            this.stabCooldown = this.phaseTwo() ? 40 : 60;
            this.enter(StiltmotherEntity.Action.NONE);
        }
    }

    // ------------------------------------------------------------------ Attack 2: pincer sweep

    private void tickSweep(ServerLevel level, @Nullable LivingEntity target) {
        // Turns toward the target by up to 10 degrees a tick until frame 8, then holds its facing.
        // The chitter plays on frame 6.
        if (target != null && this.stateTicks < SWEEP_HIT - 9) {
            this.faceTarget(target, 10.0F);
        }
        if (this.stateTicks == SWEEP_HIT - 11) {
            this.playSound(level, Stiltmother.CHITTER.get(), 2.0F, 0.8F);
        }
        if (this.stateTicks == SWEEP_HIT) {
            this.playSound(level, Stiltmother.SWEEP.get(), 2.5F, 0.8F);
            // The broad box is narrowed per entity to 6.5 blocks horizontally, within 100 degrees
            // of facing, and no more than 2.5 above the boss's feet.
            AABB box = boss.getBoundingBox().inflate(6.5, 1.0, 6.5);
            for (LivingEntity e : this.victims(level, box)) {
                double dist = this.horizontalDistance(e);
                if (dist > 6.5 || !this.isInFront(e, 100.0F) || e.getY() - boss.getY() > 2.5) {
                    continue;
                }
                // Knockback applies only when the damage was accepted, pushing 1.6 horizontally
                // away from the boss and 0.45 up.
                if (e.hurtServer(level, boss.damageSources().mobAttack(boss), this.phaseTwo() ? 12.0F : 10.0F)) {
                    Vec3 away = new Vec3(e.getX() - boss.getX(), 0.0, e.getZ() - boss.getZ()).normalize();
                    e.push(away.x * 1.6, 0.45, away.z * 1.6);
                    // Flags the victim's new velocity to be sent to clients, so the push is seen
                    // there.
                    e.syncVelocity = true;
                }
            }
        }
        if (this.stateTicks >= SWEEP_LENGTH) {
            this.sweepCooldown = this.phaseTwo() ? 50 : 80;
            this.enter(StiltmotherEntity.Action.NONE);
        }
    }

    // ------------------------------------------------------------------ Attack 3: crush slam

    private void tickCrush(ServerLevel level) {
        // The chitter plays on frame 2, ten ticks before the slam on frame 12.
        if (this.stateTicks == CRUSH_HIT - 10) {
            this.playSound(level, Stiltmother.CHITTER.get(), 2.0F, 0.6F);
        }
        if (this.stateTicks == CRUSH_HIT) {
            this.playSound(level, Stiltmother.THUD.get(), 3.0F, 0.8F);

            BlockState ground = level.getBlockState(boss.blockPosition().below());
            if (!ground.isAir()) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        boss.getX(), boss.getY() + 0.1, boss.getZ(), 40, 1.6, 0.1, 1.6, 0.15);
            }
            // The box is the boss's bounding box grown 0.6 horizontally, and victims are then
            // limited to 3 blocks horizontal distance.
            AABB box = boss.getBoundingBox().inflate(0.6, 0.0, 0.6);
            for (LivingEntity e : this.victims(level, box)) {
                if (this.horizontalDistance(e) > 3.0) {
                    continue;
                }
                if (e.hurtServer(level, boss.damageSources().mobAttack(boss), 16.0F)) {
                    Vec3 away = new Vec3(e.getX() - boss.getX(), 0.0, e.getZ() - boss.getZ());
                    // A victim standing almost exactly at the boss's centre has no usable
                    // direction, so it is pushed along +X instead of normalizing a near-zero
                    // vector.
                    if (away.lengthSqr() < 1.0e-4) {
                        away = new Vec3(1.0, 0.0, 0.0);
                    } else {
                        away = away.normalize();
                    }
                    e.push(away.x * 1.3, 0.3, away.z * 1.3);
                    e.syncVelocity = true;
                }
            }
        }
        if (this.stateTicks >= CRUSH_LENGTH) {
            // Resetting underBodyTicks means another crush needs both the 60-tick cooldown and a
            // fresh run of ticks under the body.
            this.crushCooldown = 60;
            this.underBodyTicks = 0;
            this.enter(StiltmotherEntity.Action.NONE);
        }
    }

    // ------------------------------------------------------------------ Attack 4: web spit

    private void tickSpit(ServerLevel level, @Nullable LivingEntity target) {
        if (target != null) {
            this.faceTarget(target, 8.0F);
        }
        if (this.stateTicks == SPIT_SHOT && target != null) {
            // Shots start from a fixed point on the model, turned with the boss.
            Vec3 mouth = boss.modelToWorld(0.0, 60.0, -28.0);
            // Aims 0.3 below the target's eyes. The lead adds the target's velocity times
            // aim.length()/1.1, the number of ticks a shot at speed 1.1 takes to cover that
            // distance. It also raises the aim by 4 percent of the horizontal distance, for
            // example 0.8 at 20 blocks.
            Vec3 aim = target.getEyePosition().subtract(0.0, 0.3, 0.0).subtract(mouth);
            // Slight lead on a moving target.
            aim = aim.add(target.getDeltaMovement().scale(aim.length() / 1.1)).add(0.0, aim.horizontalDistance() * 0.04, 0.0);

            int shots = this.phaseTwo() ? 3 : 1;
            for (int i = 0; i < shots; i++) {
                // With three shots, i = 0, 1, 2 gives offsets of -0.18, 0 and 0.18 radians about
                // the vertical axis. A single shot gets 0.
                double spread = (i - (shots - 1) / 2.0) * 0.18;
                Vec3 dir = aim.normalize().yRot((float) spread);
                WebShot shot = new WebShot(Stiltmother.WEB_SHOT.get(), level);
                shot.setOwner(boss);
                shot.setPos(mouth.x, mouth.y, mouth.z);
                // The speed of 1.1 matches the divisor used for the lead above.
                shot.setDeltaMovement(dir.scale(1.1));
                level.addFreshEntity(shot);
            }
            this.playSound(level, Stiltmother.SPIT.get(), 2.0F, 0.9F);
        }
        if (this.stateTicks >= SPIT_LENGTH) {
            this.spitCooldown = this.phaseTwo() ? 60 : 90;
            this.enter(StiltmotherEntity.Action.NONE);
        }
    }

    // ------------------------------------------------------------------ Attack 5: pounce (phase 2)

    private void tickPounce(ServerLevel level, @Nullable LivingEntity target) {
        // During wind-up the boss turns up to 12 degrees a tick, chitters on frame 4 and launches
        // on frame 16.
        if (!this.pounceLaunched) {
            if (target != null) {
                this.faceTarget(target, 12.0F);
            }
            if (this.stateTicks == POUNCE_LAUNCH - 12) {
                this.playSound(level, Stiltmother.CHITTER.get(), 2.5F, 1.2F);
            }
            if (this.stateTicks >= POUNCE_LAUNCH) {
                // Without a target it leaps 10 blocks straight ahead along its yaw. The horizontal
                // offset is split over 20 ticks, so a target 15 blocks away gives 0.75 per tick,
                // with a fixed 0.95 upward.
                Vec3 to = target != null
                        ? target.position().subtract(boss.position())
                        : Vec3.directionFromRotation(0.0F, boss.getYRot()).scale(10.0);
                // Aim for the target's ground position, covering the distance over about 20 ticks.
                final double flightTicks = 20.0;
                boss.setDeltaMovement(to.x / flightTicks, 0.95, to.z / flightTicks);
                boss.needsSync = true;
                this.pounceLaunched = true;
                this.playSound(level, Stiltmother.SWEEP.get(), 2.0F, 1.3F);
            }
            // Returning here keeps the landing check from running on the launch tick, while the
            // boss still stands on the ground.
            return;
        }
        // Landing only counts after frame 20, four ticks past launch, so the ground contact at
        // take-off is ignored. Frame 61 ends the pounce regardless.
        boolean landed = this.stateTicks > POUNCE_LAUNCH + 4 && boss.onGround();
        if (landed || this.stateTicks > POUNCE_MAX) {
            this.playSound(level, Stiltmother.THUD.get(), 3.5F, 0.6F);
            BlockState ground = level.getBlockState(boss.blockPosition().below());
            if (!ground.isAir()) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        boss.getX(), boss.getY() + 0.1, boss.getZ(), 60, 3.0, 0.1, 3.0, 0.2);
            }
            // Victims are limited to 4.5 blocks horizontally and pushed 1.4 outward and 0.5 up. A
            // victim at the centre is pushed along +X.
            AABB box = boss.getBoundingBox().inflate(3.0, 0.5, 3.0);
            for (LivingEntity e : this.victims(level, box)) {
                if (this.horizontalDistance(e) > 4.5) {
                    continue;
                }
                if (e.hurtServer(level, boss.damageSources().mobAttack(boss), 14.0F)) {
                    Vec3 away = new Vec3(e.getX() - boss.getX(), 0.0, e.getZ() - boss.getZ());
                    if (away.lengthSqr() < 1.0e-4) {
                        away = new Vec3(1.0, 0.0, 0.0);
                    } else {
                        away = away.normalize();
                    }
                    e.push(away.x * 1.4, 0.5, away.z * 1.4);
                    e.syncVelocity = true;
                }
            }
            this.pounceCooldown = 160;
            this.enter(StiltmotherEntity.Action.NONE);
        }
    }

    // ------------------------------------------------------------------ Attack 6: brood (phase 2)

    private void tickBrood(ServerLevel level, @Nullable LivingEntity target) {
        // Shrieks on frame 6, spawns three brood on frame 22 and ends on frame 40 with a 400-tick
        // cooldown.
        if (this.stateTicks == 6) {
            this.playSound(level, Stiltmother.SHRIEK.get(), 2.0F, 1.4F);
        }
        if (this.stateTicks == BROOD_SPAWN) {
            boss.spawnBrood(level, 3);
        }
        if (this.stateTicks >= BROOD_LENGTH) {
            this.broodCooldown = 400;
            this.enter(StiltmotherEntity.Action.NONE);
        }
    }

    // ------------------------------------------------------------------ Collapse

    private void tickCollapse(ServerLevel level) {
        // Crit particles appear at the body point on frames 10, 30, 50 and so on.
        if (this.stateTicks % 20 == 10) {
            Vec3 body = boss.modelToWorld(0.0, 70.0, 10.0).subtract(0.0, 3.5, 0.0);
            level.sendParticles(ParticleTypes.CRIT, body.x, body.y + 1.0, body.z, 6, 1.0, 0.3, 1.0, 0.05);
        }
        // The collapse lasts at least 140 ticks and ends only while fewer than eight legs are
        // broken. With all eight broken it never leaves by itself, and only a phase shift can
        // preempt it.
        if (this.stateTicks >= COLLAPSE_LENGTH && boss.brokenLegCount() < LegRig.LEGS) {
            this.playSound(level, Stiltmother.CHITTER.get(), 2.5F, 0.7F);
            this.enter(StiltmotherEntity.Action.RISE);
        }
    }

    // ------------------------------------------------------------------ Phase 2 transition

    private void tickScreech(ServerLevel level) {
        // The boss switches to phase two on frame 20. The end of the screech sets the pounce and
        // brood cooldowns so those phase-two attacks start after a delay.
        if (this.stateTicks == 2) {
            this.playSound(level, Stiltmother.SHRIEK.get(), 3.0F, 0.8F);
        }
        if (this.stateTicks == SCREECH_PEAK) {
            boss.enterPhaseTwo(level);
        }
        if (this.stateTicks >= SCREECH_LENGTH) {
            this.pounceCooldown = 40;
            this.broodCooldown = 200;
            this.enter(StiltmotherEntity.Action.NONE);
        }
    }

    // ------------------------------------------------------------------ Queries

    private List<LivingEntity> victims(ServerLevel level, AABB box) {
        // Shared by every attack, so no attack harms the boss, other stiltmothers, cave spiders,
        // or players in creative or spectator mode.
        return level.getEntitiesOfClass(LivingEntity.class, box, e -> e != boss
                && e.isAlive()
                && !(e instanceof StiltmotherEntity)
                && !(e instanceof CaveSpider)
                && !(e instanceof Player p && (p.isCreative() || p.isSpectator())));
    }

    private boolean isValidTarget(@Nullable LivingEntity target) {
        // 2304 is 48 squared, so targets 48 or more blocks away are dropped.
        return target != null
                && target.isAlive()
                && !(target instanceof Player p && (p.isCreative() || p.isSpectator()))
                && boss.distanceToSqr(target) < 2304.0;
    }

    private double horizontalDistance(LivingEntity e) {
        double dx = e.getX() - boss.getX();
        double dz = e.getZ() - boss.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Yaw (degrees, mob convention where 0 is +Z and -90 is +X) towards an entity. */
    private float yawTo(LivingEntity e) {
        // The factor converts radians to degrees. For example, a target straight along +X gives
        // atan2(0, 1) = 0, which becomes -90.
        return (float) (Mth.atan2(e.getZ() - boss.getZ(), e.getX() - boss.getX()) * 57.2957763671875) - 90.0F;
    }

    private boolean isInFront(LivingEntity e, float maxAngle) {
        // The difference is wrapped to -180 to 180, so maxAngle is a half-width: 80 accepts a
        // 160-degree cone around the body's yaw.
        return Math.abs(Mth.wrapDegrees(this.yawTo(e) - boss.yBodyRot)) < maxAngle;
    }

    /** Whether the target stands on the spider's model-left (+X) side. */
    private boolean isOnLeftSide(LivingEntity e) {
        // Takes the boss's model +X direction in world space; a positive dot product with the
        // offset to the entity means it is on that side.
        Vec3 left = boss.modelToWorld(16.0, 0.0, 0.0).subtract(boss.position());
        return left.x * (e.getX() - boss.getX()) + left.z * (e.getZ() - boss.getZ()) > 0.0;
    }

    private void faceTarget(LivingEntity target, float maxTurn) {
        // Turns at most maxTurn degrees per call. Body and head yaw are set too, so isInFront,
        // which reads yBodyRot, agrees with the new facing.
        float yaw = Mth.approachDegrees(boss.getYRot(), this.yawTo(target), maxTurn);
        boss.setYRot(yaw);
        boss.yBodyRot = yaw;
        boss.yHeadRot = yaw;
    }

    private void playSound(ServerLevel level, SoundEvent sound, float volume, float pitch) {
        // With no player excluded, the sound goes to everyone nearby, played 3 blocks above the
        // boss's feet.
        level.playSound(null, boss.getX(), boss.getY() + 3.0, boss.getZ(), sound, boss.getSoundSource(), volume, pitch);
    }

    private void playSoundAt(ServerLevel level, Vec3 pos, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, pos.x, pos.y, pos.z, sound, boss.getSoundSource(), volume, pitch);
    }
}
