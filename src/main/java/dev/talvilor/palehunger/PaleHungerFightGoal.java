/*
 * Runs the boss's fight as a tick-driven state machine. Each tick counts down every cooldown,
 * checks for a mace smash from above and for a pending phase shift, then hands off to one handler
 * for the current Action. That handler advances the move and calls enter to switch state when the
 * move is done. enter is the only place state changes: it zeroes stateTicks, mirrors the action to
 * the boss, and stops navigation for every action except NONE and STALK. From NONE, chase picks
 * the next move by a fixed order of distance, height, cooldown and random checks. The
 * package-private entry points and the boss fields phaseShiftPending, stalkBroken, gripDamage and
 * lastSniped link this goal to the boss.
 */
package dev.talvilor.palehunger;

import dev.talvilor.LongRangeHurtByTargetGoal;
import dev.talvilor.palehunger.PaleHungerEntity.Action;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Combat brain for the Pale Hunger: chasing, special-move selection, the rake,
 * the lunge, the gore charge with its stuck and stagger outcomes, the grab + gnaw,
 * the war-howl, feeding on dropped meat, the stalk + ambush, the leap, the mace
 * toss, evading and the phase shift.
 *
 * <p>This goal owns the state machine and mirrors the current action to the boss.
 */
final class PaleHungerFightGoal extends Goal {

    // ---- Tunables (ticks) ----

    /** Rake: two swings, then recover. */
    static final int RAKE_LENGTH = 26;
    /**
     * Hits land on these stateTicks values. tickRake plays the swing sound three ticks before each
     * one (ticks 7 and 15) and puts the first arc to one side and the second to the other.
     */
    static final int RAKE_HIT_1 = 10;
    static final int RAKE_HIT_2 = 18;

    /** Tusk lunge: windup → launch → bite → recover. */
    static final int LUNGE_LENGTH = 28;
    /**
     * The launch happens on tick 14, and bites are tried from tick 16 through tick 22 (LUNGE_BITE
     * + 2).
     */
    static final int LUNGE_LAUNCH = 14;
    static final int LUNGE_BITE = 20;

    /** The charge: ~1s of wind-up, then the gore until impact or its limits. */
    static final int WINDUP_LENGTH = 20;
    /**
     * The gore ends on whichever comes first: this many ticks, this horizontal distance from
     * goreStart, or a wall.
     */
    static final int GORE_MAX_TICKS = 40;
    static final double GORE_MAX_DISTANCE = 26.0;
    /**
     * Used in phase one only; tickStuck ends after 55 ticks in phase two.
     */
    static final int STUCK_LENGTH = 70;

    /** Grab: catches a victim to gnaw on. */
    static final int GRAB_LENGTH = 20;
    static final int GRAB_CATCH = 8;
    /**
     * Bites fall on stateTicks % GNAW_EVERY == 6, so a full hold bites on ticks 6, 21, 36, 51 and
     * 66, five bites in all.
     */
    static final int GNAW_MAX = 75;
    static final int GNAW_EVERY = 15;

    /** War-howl. */
    static final int HOWL_LENGTH = 36;
    /**
     * All howl effects fire on this one tick; the rest of HOWL_LENGTH is recovery.
     */
    static final int HOWL_AT = 12;

    /** Feeding on dropped meat. */
    static final int FEED_LENGTH = 60;

    /** Stalk + ambush. */
    static final int STALK_MAX = 220;
    static final int AMBUSH_LENGTH = 18;
    /**
     * The boss keeps turning toward the target until this tick, then swings once.
     */
    static final int AMBUSH_HIT = 6;

    /** Leap: crouch, then a parabola. */
    static final int LEAP_CROUCH = 10;
    /**
     * Time limit on the leap: if the boss hasn't landed by this tick, the leap ends without a
     * landing hit.
     */
    static final int LEAP_MAX = 90;

    /** Recovery after tossing a mace smasher. */
    static final int TOSS_LENGTH = 14;

    /** Phase shift. */
    static final int PHASE_SHIFT_LENGTH = 60;
    /**
     * boss.enterPhaseTwo runs on this tick, partway through the shift.
     */
    static final int PHASE_SHIFT_AT = 36;

    // ---- Grip damage thresholds that break the grab. ----
    static final float GRIP_BREAK = 24.0F;
    /**
     * Compared against boss.gripDamage, which tickGrab zeroes on each catch; the higher value
     * applies in phase two.
     */
    static final float GRIP_BREAK_P2 = 30.0F;

    /** Bait scan range. */
    static final double BAIT_RANGE = 14.0;

    // ---- State ----

    private final PaleHungerEntity boss;
    /**
     * Ids of entities already struck during the current gore. The set is cleared when the windup
     * ends, so each entity is hit at most once per charge.
     */
    private final Set<Integer> goreHits = new HashSet<>();
    private Action state = Action.NONE;
    /**
     * Ticks spent in the current state. enter resets it to 0 and tick increments it before calling
     * the handler, so every handler sees 1 on its first tick; that is why the stateTicks == 1
     * checks act as on-enter hooks.
     */
    private int stateTicks;
    /**
     * Cooldowns drop only while tick runs, and they keep going below zero; every check treats 0 or
     * less as ready. The nonzero starting values hold those moves back at the start of a fight.
     */
    int meleeCooldown = 10;
    int lungeCooldown = 40;
    int goreCooldown = 100;
    int grabCooldown = 120;
    int howlCooldown = 160;
    int stalkCooldown = 160;
    int leapCooldown = 40;
    int feedCooldown;
    int tossCooldown;

    /** Ticks before the boss can evade again. */
    int evadeCooldown;
    /**
     * Countdown shared by chase and tickStalk, so path orders are reissued every 8 or 6 ticks
     * rather than every tick.
     */
    private int repathTicks;
    /**
     * Length of the current stagger. stagger sets it before entering STAGGER.
     */
    private int staggerLength = 40;
    private Vec3 goreDir = Vec3.ZERO;
    private Vec3 goreStart = Vec3.ZERO;
    /**
     * Landing point of the active leap. It is null outside a leap, and tickLeap ends a leap at
     * once if it is null.
     */
    private @Nullable Vec3 leapTarget;
    private boolean leapLaunched;
    private boolean stalkAfterLeap;
    /**
     * Set once the lunge has used its single bite.
     */
    private boolean bitten;
    /**
     * The entity being gnawed. releaseGrip clears it, and tickGnaw ends the hold when it is null
     * or dead.
     */
    private @Nullable LivingEntity held;
    private @Nullable LivingEntity stalkVictim;
    private @Nullable ItemEntity bait;
    /**
     * Set by smell. While boss.tickCount is below scentUntil and scentOf is the current target,
     * chase lets lunges ignore their cooldown and roll, and approaches at 1.35 speed.
     */
    private @Nullable LivingEntity scentOf;
    private int scentUntil;
    /**
     * Earliest boss.tickCount for the next bait search, so findBait runs at most once every 5
     * ticks.
     */
    private int nextBaitScan;

    PaleHungerFightGoal(PaleHungerEntity boss) {
        this.boss = boss;
        // Holding MOVE, LOOK and JUMP keeps other goals that need these controls from running
        // alongside this one.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        // Stays usable while a phase shift is pending, a move is under way, a valid target exists,
        // or bait is in reach with feeding off cooldown. The scanBait call also refreshes the
        // cached bait as a side effect.
        return boss.isAlive() && (boss.phaseShiftPending || state != Action.NONE
                || isValidTarget(boss.getTarget())
                || (feedCooldown <= 0 && scanBait() != null));
    }

    @Override
    public boolean canContinueToUse() {
        // Uses the same test as canUse, so a started move is never cut off by losing the target;
        // each handler ends its own move.
        return canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void stop() {
        boss.getNavigation().stop();
        // Only a living boss is reset: any victim is dropped without a fling and the state returns
        // to NONE, so the next start begins clean.
        if (boss.isAlive()) {
            releaseGrip(false);
            enter(Action.NONE);
        }
    }

    Action state() {
        return state;
    }

    @Override
    public void tick() {
        // Nothing runs on a client level; all state changes, damage and particles happen on the
        // server.
        if (!(boss.level() instanceof ServerLevel level)) {
            return;
        }
        meleeCooldown--;
        lungeCooldown--;
        goreCooldown--;
        grabCooldown--;
        howlCooldown--;
        stalkCooldown--;
        leapCooldown--;
        feedCooldown--;
        tossCooldown--;
        evadeCooldown--;

        // A mace wielder smashing down from above gets tossed, unless the boss is
        // mid phase shift or gnawing.
        if (tossCooldown <= 0
                && state != Action.PHASE_SHIFT
                && state != Action.GNAW) {
            // incomingSmash returns the first qualifying entity. toss then enters TOSS, replacing
            // whatever move was under way.
            LivingEntity smasher = incomingSmash(level);
            if (smasher != null) {
                toss(level, smasher);
            }
        }

        // A pending shift overrides any current move. The flag is cleared here so this runs once,
        // and any held victim is flung away first so nobody stays pinned through the shift.
        if (boss.phaseShiftPending && state != Action.PHASE_SHIFT) {
            boss.phaseShiftPending = false;
            releaseGrip(true);
            enter(Action.PHASE_SHIFT);
        }

        stateTicks++;
        LivingEntity target = boss.getTarget();
        // For this tick, a target that is dead, in creative or spectator, or 128 or more blocks
        // away becomes null. Handlers then fall back to the boss's current facing.
        if (!isValidTarget(target)) {
            target = null;
        }

        switch (state) {
            case NONE -> chase(level, target);
            case RAKE -> tickRake(level, target);
            case LUNGE -> tickLunge(level, target);
            case GORE_WINDUP -> tickWindup(level, target);
            case GORE -> tickGore(level);
            case STUCK -> tickStuck(level);
            case GRAB -> tickGrab(level, target);
            case GNAW -> tickGnaw(level);
            case HOWL -> tickHowl(level, target);
            case FEED -> tickFeed(level);
            case STALK -> tickStalk(level);
            case AMBUSH -> tickAmbush(level, target);
            case LEAP -> tickLeap(level);
            case TOSS -> {
                if (stateTicks >= TOSS_LENGTH) {
                    enter(Action.NONE);
                }
            }
            case STAGGER -> {
                // Crit particles over the head every 10 ticks mark the stagger window.
                if (stateTicks % 10 == 0) {
                    Vec3 head = boss.maw().add(0.0, 1.0, 0.0);
                    level.sendParticles(ParticleTypes.CRIT, head.x, head.y, head.z,
                            5, 0.6, 0.3, 0.6, 0.05);
                }
                if (stateTicks >= staggerLength) {
                    enter(Action.NONE);
                }
            }
            case PHASE_SHIFT -> tickPhaseShift(level);
            default -> {
            }
        }
    }

    private boolean phaseTwo() {
        return boss.getPhase() >= 2;
    }

    void enter(Action next) {
        // Stalk cooldown after it resolves either way. Reset the broken flag so a
        // future stalk doesn't read a stale signal in its first tick.
        if (state == Action.STALK && next != Action.STALK) {
            // The stalk cooldown is set here rather than in tickStalk, so it applies however the
            // stalk ends: ambush, stagger, timeout, toss or an evade leap.
            stalkCooldown = phaseTwo() ? 260 : 400;
            boss.stalkBroken = false;
        }
        state = next;
        stateTicks = 0;
        boss.setAction(next);
        // NONE and STALK steer through navigation themselves. Every other action moves the boss by
        // setting its velocity directly or holds it still, so the current path is dropped.
        if (next != Action.NONE && next != Action.STALK) {
            boss.getNavigation().stop();
        }
    }

    // ---- Chase + special selection ----

    private void chase(ServerLevel level, @Nullable LivingEntity target) {
        // While feeding is off cooldown, bait takes priority over the target. The boss looks at
        // the meat, paths to it every 8 ticks, and eats it once within 3 blocks. While bait
        // exists, chase returns before any attack logic.
        if (feedCooldown <= 0) {
            scanBait();
            if (bait != null) {
                double d = boss.distanceTo(bait);
                boss.getLookControl().setLookAt(bait);
                if (d < 3.0) {
                    devour();
                    enter(Action.FEED);
                } else if (--repathTicks <= 0) {
                    repathTicks = 8;
                    boss.getNavigation().moveTo(bait, 1.3);
                }
                return;
            }
        }
        if (target == null) {
            return;
        }
        boss.getLookControl().setLookAt(target, 30.0F, 30.0F);
        double dist = horizontalDistance(target);
        double above = target.getY() - boss.getY();
        boolean p2 = phaseTwo();
        boolean scented = scentOf == target && boss.tickCount < scentUntil;
        // The checks below run in a fixed order and the first that passes wins this tick: sniped
        // stalk, howl, upward leap, random stalk, grab, rake, lunge, gore, distant leap, then a
        // plain approach. The random rolls happen every tick, so nextInt(30) == 0 is roughly a
        // one-in-thirty chance per tick while the other conditions hold.
        RandomSource random = boss.getRandom();
        boolean sight = boss.getSensing().hasLineOfSight(target);

        // Recently hit from range: stalk instead of charging.
        if (stalkCooldown <= 0 && boss.tickCount - boss.lastSniped < 60 && dist > 12.0) {
            startStalk(target);
            return;
        }
        // The howl. Phase 2 only.
        if (p2 && howlCooldown <= 0 && dist < 20.0 && random.nextInt(30) == 0) {
            enter(Action.HOWL);
            return;
        }
        // Leap up to a target well above.
        if (leapCooldown <= 0 && above > 4.0 && dist < 18.0 && random.nextInt(8) == 0) {
            startLeap(target.position(), false);
            return;
        }
        // Stalk into melee — wait out of sight, then strike.
        if (stalkCooldown <= 0 && dist > 8.0 && dist < 40.0 && random.nextInt(p2 ? 40 : 70) == 0) {
            startStalk(target);
            return;
        }
        // Grab.
        if (grabCooldown <= 0 && dist < 4.5 && Math.abs(above) < 3.0 && isInFront(target, 50.0F)
                && random.nextInt(6) == 0) {
            enter(Action.GRAB);
            return;
        }
        // The rake has no random roll. It fires whenever it is off cooldown and the target is
        // within 5 blocks, level and within 70 degrees of the body's facing.
        if (meleeCooldown <= 0 && dist < 5.0 && Math.abs(above) < 3.5 && isInFront(target, 70.0F)) {
            enter(Action.RAKE);
            return;
        }
        // When scented, nextInt(1) is always 0 and the cooldown is skipped, so a lunge starts on
        // the first tick the target is 5 to 13 blocks away, level and in sight.
        if ((lungeCooldown <= 0 || scented) && dist >= 5.0 && dist < 13.0
                && Math.abs(above) < 3.0 && sight && random.nextInt(scented ? 1 : 12) == 0) {
            enter(Action.LUNGE);
            return;
        }
        if (goreCooldown <= 0 && dist > 10.0 && dist < 28.0
                && Math.abs(above) < 3.0 && sight && random.nextInt(18) == 0) {
            enter(Action.GORE_WINDUP);
            return;
        }
        // Leap at a distant target once the current path is done.
        if (leapCooldown <= 0 && dist > 14.0 && dist < 24.0
                && boss.getNavigation().isDone() && random.nextInt(20) == 0) {
            startLeap(target.position(), false);
            return;
        }
        // Within 3.5 blocks and level, the boss stops and only turns toward the target, 10 degrees
        // per tick, until the rake comes off cooldown. Otherwise it repaths every 8 ticks through
        // LongRangeHurtByTargetGoal.approach.
        if (dist < 3.5 && Math.abs(above) < 3.0) {
            boss.getNavigation().stop();
            faceTarget(target, 10.0F);
        } else if (--repathTicks <= 0) {
            repathTicks = 8;
            LongRangeHurtByTargetGoal.approach(boss, target, scented ? 1.35 : 1.0);
        }
    }

    // ---- Basic melee ----

    private void tickRake(ServerLevel level, @Nullable LivingEntity target) {
        // Turning continues until six ticks after the first hit, so the second swing keeps the
        // facing reached by then.
        if (target != null && stateTicks < RAKE_HIT_1 + 6) {
            faceTarget(target, 12.0F);
        }
        if (stateTicks == RAKE_HIT_1 - 3 || stateTicks == RAKE_HIT_2 - 3) {
            playSound(level, PaleHunger.RAKE.get(), 2.0F, 0.8F);
        }
        if (stateTicks == RAKE_HIT_1 || stateTicks == RAKE_HIT_2) {
            Vec3 arc = boss.ahead(2.8, stateTicks == RAKE_HIT_1 ? 0.6 : -0.6, 2.2);
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, arc.x, arc.y, arc.z, 1, 0.3, 0.3, 0.3, 0.0);
            // Candidates come from a box 4 blocks out. The filter narrows them to 4.8 blocks
            // horizontally and 80 degrees either side of the body, so the box's corners don't
            // count.
            for (LivingEntity e : victims(level, boss.getBoundingBox().inflate(4.0, 0.5, 4.0))) {
                if (horizontalDistance(e) > 4.8 || !isInFront(e, 80.0F)) {
                    continue;
                }
                // Healing and food drain follow only when hurtServer reports the damage as landed.
                // Knockback follows the body's facing, not the direction to the victim.
                if (e.hurtServer(level, boss.damageSources().mobAttack(boss), phaseTwo() ? 11.0F : 9.0F)) {
                    feedOn(level, e, 2, 3.0F);
                    Vec3 f = Vec3.directionFromRotation(0.0F, boss.yBodyRot);
                    e.push(f.x * 0.5, 0.2, f.z * 0.5);
                    e.syncVelocity = true;
                }
            }
        }
        if (stateTicks >= RAKE_LENGTH) {
            meleeCooldown = phaseTwo() ? 14 : 22;
            enter(Action.NONE);
        }
    }

    private void tickLunge(ServerLevel level, @Nullable LivingEntity target) {
        if (stateTicks == 1) {
            bitten = false;
            playSound(level, PaleHunger.SNORT.get(), 2.0F, 0.8F);
        }
        if (target != null && stateTicks < LUNGE_LAUNCH) {
            faceTarget(target, 14.0F);
        }
        // Aims at the target's position plus six ticks of its current velocity, flattened to the
        // horizontal; with no target, the boss lunges straight ahead.
        if (stateTicks == LUNGE_LAUNCH) {
            // Aim at where the target will be a few ticks from now.
            Vec3 dir = target != null
                    ? target.position().add(target.getDeltaMovement().scale(6.0)).subtract(boss.position())
                    .multiply(1.0, 0.0, 1.0)
                    : Vec3.directionFromRotation(0.0F, boss.getYRot());
            double d = Math.max(0.1, dir.length());
            // Picks a speed that covers d blocks in about 8 ticks if horizontal speed shrinks by a
            // factor of 0.91 each tick, because v(1 + 0.91 + ... + 0.91^7) equals v(1 - 0.91^8) /
            // 0.09. Since 0.91^8 is about 0.470, speed comes to about 0.17·d; for d = 6 that is
            // 1.02. The clamp keeps it between 0.5 and 1.7.
            double speed = Mth.clamp(d * 0.09 / (1.0 - Math.pow(0.91, 8.0)), 0.5, 1.7);
            Vec3 h = dir.scale(1.0 / d).scale(speed);
            boss.setDeltaMovement(h.x, 0.5, h.z);
            playSound(level, PaleHunger.LEAP.get(), 2.0F, 0.9F);
        }
        // One bite at most, at the first victim found in front of the maw.
        if (stateTicks >= LUNGE_LAUNCH + 2 && stateTicks <= LUNGE_BITE + 2 && !bitten) {
            Vec3 maw = boss.ahead(2.4, 0.0, 2.0);
            for (LivingEntity e : victims(level, new net.minecraft.world.phys.AABB(maw, maw).inflate(2.0, 2.2, 2.0))) {
                bitten = true;
                playSound(level, PaleHunger.BITE.get(), 2.5F, 0.8F);
                if (e.hurtServer(level, boss.damageSources().mobAttack(boss), phaseTwo() ? 18.0F : 16.0F)) {
                    feedOn(level, e, 4, 6.0F);
                    e.addEffect(new MobEffectInstance(MobEffects.HUNGER, 200, 2));
                }
                break;
            }
        }
        if (stateTicks >= LUNGE_LENGTH) {
            lungeCooldown = phaseTwo() ? 60 : 90;
            // The rake can't follow straight after a lunge; it waits at least 8 ticks.
            meleeCooldown = Math.max(meleeCooldown, 8);
            enter(Action.NONE);
        }
    }

    /** Bite-feeds the boss directly: drains a chunk of player food, heals him. */
    private void feedOn(ServerLevel level, LivingEntity e, int food, float heal) {
        // Non-players lose no food but still heal the boss. Saturation drops by the same number as
        // food points, and both stop at zero; a player at 20 food and 5 saturation, bitten with
        // food 4, ends at 16 and 1.
        if (e instanceof Player p) {
            FoodData data = p.getFoodData();
            data.setFoodLevel(Math.max(0, data.getFoodLevel() - food));
            data.setSaturation(Math.max(0.0F, data.getSaturationLevel() - food));
        }
        boss.heal(heal);
        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, e.getX(), e.getY(0.6), e.getZ(),
                4, 0.3, 0.3, 0.3, 0.1);
    }

    // ---- Two-phase gore ----

    private void tickWindup(ServerLevel level, @Nullable LivingEntity target) {
        if (target != null) {
            faceTarget(target, 10.0F);
        }
        if (stateTicks == 2) {
            playSound(level, PaleHunger.SNORT.get(), 2.5F, 0.6F);
        }
        // Hoof-scrape particles every 5 ticks, textured from the block under the boss.
        if (stateTicks % 5 == 0) {
            BlockPos below = boss.blockPosition().below();
            Vec3 hoof = boss.ahead(-0.6, -0.6, 0.1);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, level.getBlockState(below)),
                    hoof.x, hoof.y, hoof.z, 10, 0.4, 0.1, 0.4, 0.1);
        }
        if (stateTicks >= WINDUP_LENGTH) {
            // The charge direction is fixed once, from where the target stands when the windup
            // ends; the gore does not steer afterwards.
            Vec3 dir = target != null
                    ? new Vec3(target.getX() - boss.getX(), 0.0, target.getZ() - boss.getZ())
                    : Vec3.directionFromRotation(0.0F, boss.getYRot());
            // When the target is almost straight above or below, the direction is near zero, so
            // the boss's facing is used instead and normalize never works on a zero vector.
            goreDir = dir.lengthSqr() < 1.0e-4 ? Vec3.directionFromRotation(0.0F, boss.getYRot()) : dir.normalize();
            goreDir = new Vec3(goreDir.x, 0.0, goreDir.z).normalize();
            goreStart = boss.position();
            goreHits.clear();
            PaleHunger.howl(level, boss.getX(), boss.getY() + 4.0, boss.getZ(), 2.5F, 1.1F);
            enter(Action.GORE);
        }
    }

    private void tickGore(ServerLevel level) {
        // Rotation is locked to goreDir every tick. Horizontal velocity is reset each tick while
        // vertical velocity is kept, so gravity still applies.
        setRotation((float) (Mth.atan2(goreDir.z, goreDir.x) * Mth.RAD_TO_DEG) - 90.0F);
        double speed = phaseTwo() ? 0.72 : 0.62;
        boss.setDeltaMovement(goreDir.x * speed, boss.getDeltaMovement().y, goreDir.z * speed);
        if (stateTicks % 4 == 0) {
            playSound(level, PaleHunger.STEP.get(), 2.0F, 0.6F);
        }
        Vec3 tip = boss.ahead(3.4, 0.0, 2.6);
        for (LivingEntity e : victims(level, new net.minecraft.world.phys.AABB(tip, tip).inflate(1.9, 2.2, 1.9))) {
            // goreHits.add returns false for an id already struck this charge.
            if (!goreHits.add(e.getId())) {
                continue;
            }
            if (e.hurtServer(level, boss.damageSources().mobAttack(boss), phaseTwo() ? 17.0F : 15.0F)) {
                e.push(goreDir.x * 1.5, 0.75, goreDir.z * 1.5);
                e.syncVelocity = true;
                playSound(level, PaleHunger.IMPACT.get(), 1.8F, 1.0F);
            }
        }
        // Wall contact on ticks 1 to 3 doesn't end the charge. A later collision stops the boss:
        // logs or leaves leave it STUCK (70 ticks, 55 in phase two), and anything else staggers it
        // for 36 ticks. Both outcomes set the gore cooldown.
        if (stateTicks > 3 && boss.horizontalCollision) {
            boss.setDeltaMovement(Vec3.ZERO);
            goreCooldown = phaseTwo() ? 110 : 150;
            BlockState hit = blockAhead(level);
            if (hit != null && (hit.is(BlockTags.LOGS) || hit.is(BlockTags.LEAVES))) {
                playSound(level, PaleHunger.STUCK.get(), 3.0F, 0.7F);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, hit),
                        tip.x, tip.y, tip.z, 40, 0.8, 0.8, 0.8, 0.2);
                enter(Action.STUCK);
            } else {
                playSound(level, PaleHunger.IMPACT.get(), 3.0F, 0.6F);
                if (hit != null) {
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, hit),
                            tip.x, tip.y, tip.z, 30, 0.8, 0.8, 0.8, 0.2);
                }
                stagger(36);
            }
            return;
        }
        double travelled = boss.position().subtract(goreStart).horizontalDistance();
        // With no wall hit, the gore ends after 40 ticks or 26 blocks from goreStart, whichever
        // comes first.
        if (stateTicks >= GORE_MAX_TICKS || travelled > GORE_MAX_DISTANCE) {
            goreCooldown = phaseTwo() ? 110 : 150;
            enter(Action.NONE);
        }
    }

    /**
     * Probes along goreDir, starting just past the boss's half-width, from 1 to 3 blocks out in
     * half-block steps; at each distance it checks heights of 0.5 to 4.5 blocks in one-block
     * steps. The nearest distance is checked first, bottom up, and the first block with a
     * non-empty collision shape is returned. null means all 25 probes were open.
     */
    private @Nullable BlockState blockAhead(ServerLevel level) {
        for (double f = 1.0; f <= 3.0; f += 0.5) {
            for (double up = 0.5; up <= 4.5; up += 1.0) {
                BlockPos p = BlockPos.containing(boss.position()
                        .add(goreDir.scale(boss.getBbWidth() / 2.0F + f))
                        .add(0.0, up, 0.0));
                BlockState s = level.getBlockState(p);
                if (!s.getCollisionShape(level, p).isEmpty()) {
                    return s;
                }
            }
        }
        return null;
    }

    private void tickStuck(ServerLevel level) {
        if (stateTicks % 12 == 0) {
            playSound(level, PaleHunger.STUCK.get(), 1.6F, 0.8F + boss.getRandom().nextFloat() * 0.2F);
            BlockState hit = blockAhead(level);
            Vec3 tip = boss.ahead(3.0, 0.0, 2.6);
            if (hit != null) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, hit),
                        tip.x, tip.y, tip.z, 12, 0.6, 0.6, 0.6, 0.1);
            }
        }
        if (stateTicks >= (phaseTwo() ? 55 : STUCK_LENGTH)) {
            enter(Action.NONE);
        }
    }

    /** Briefly stagger for {@code ticks} ticks. */
    void stagger(int ticks) {
        // Overrides any running state. The boss stays in STAGGER until stateTicks reaches ticks,
        // then returns to NONE.
        staggerLength = ticks;
        enter(Action.STAGGER);
    }

    // ---- Grip-grind grab ----

    private void tickGrab(ServerLevel level, @Nullable LivingEntity target) {
        if (target != null && stateTicks < GRAB_CATCH) {
            faceTarget(target, 12.0F);
        }
        // The catch is decided on this one tick, and the victim nearest the reach point wins.
        if (stateTicks == GRAB_CATCH) {
            Vec3 reach = boss.ahead(3.0, 0.4, 2.0);
            LivingEntity caught = null;
            for (LivingEntity e : victims(level, new net.minecraft.world.phys.AABB(reach, reach).inflate(1.8, 2.4, 1.8))) {
                if (caught == null || e.distanceToSqr(reach) < caught.distanceToSqr(reach)) {
                    caught = e;
                }
            }
            // Only entities shorter than three blocks can be held.
            if (caught != null && caught.getBbHeight() < 3.0F) {
                held = caught;
                // Reset the bar for this catch.
                boss.gripDamage = 0.0F;
                playSound(level, PaleHunger.GRAB.get(), 2.5F, 0.8F);
                enter(Action.GNAW);
                return;
            }
        }
        // After a miss, or a catch too tall to hold, the boss stays in GRAB until GRAB_LENGTH,
        // then waits out an 80-tick cooldown.
        if (stateTicks >= GRAB_LENGTH) {
            grabCooldown = 80;
            enter(Action.NONE);
        }
    }

    private void tickGnaw(ServerLevel level) {
        LivingEntity victim = held;
        // A dead victim, or a player who has switched to creative or spectator, ends the hold with
        // a gentle release and a 160-tick cooldown.
        if (victim == null || !victim.isAlive() || (victim instanceof Player p && (p.isCreative() || p.isSpectator()))) {
            releaseGrip(false);
            grabCooldown = 160;
            enter(Action.NONE);
            return;
        }
        // Each tick, the victim is pinned at boss.grip() lowered by half its height, which centres
        // it on the grip point. Players move through their connection's teleport and other
        // entities through setPos. Velocity and fall distance are cleared so the victim neither
        // drifts nor builds up a fall while held.
        Vec3 grip = boss.grip().subtract(0.0, victim.getBbHeight() * 0.5, 0.0);
        if (victim instanceof ServerPlayer player) {
            player.connection.teleport(grip.x, grip.y, grip.z, player.getYRot(), player.getXRot());
        } else {
            victim.setPos(grip.x, grip.y, grip.z);
        }
        victim.setDeltaMovement(Vec3.ZERO);
        victim.resetFallDistance();
        if (stateTicks % GNAW_EVERY == 6) {
            playSound(level, PaleHunger.BITE.get(), 2.0F, 0.7F + boss.getRandom().nextFloat() * 0.2F);
            if (victim.hurtServer(level, boss.damageSources().mobAttack(boss), phaseTwo() ? 6.0F : 5.0F)) {
                feedOn(level, victim, 2, 4.0F);
            }
        }
        // Damage added to boss.gripDamage breaks the hold at 24 (30 in phase two). Breaking it
        // drops the victim softly and staggers the boss for 40 ticks; lasting the full 75 ticks
        // ends in a fling instead.
        if (boss.gripDamage >= (phaseTwo() ? GRIP_BREAK_P2 : GRIP_BREAK)) {
            releaseGrip(false);
            playSound(level, PaleHunger.HURT.get(), 3.0F, 1.1F);
            grabCooldown = 200;
            stagger(40);
            return;
        }
        if (stateTicks >= GNAW_MAX) {
            releaseGrip(true);
            grabCooldown = 200;
            enter(Action.NONE);
        }
    }

    /** Lets go of the held entity, flinging it hard and hurting it when {@code fling} is set. */
    void releaseGrip(boolean fling) {
        // held is cleared before anything else, so a victim is never released twice, even when it
        // is dead or the level isn't a server level.
        LivingEntity victim = held;
        held = null;
        if (victim == null || !victim.isAlive() || !(boss.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 away = victim.position().subtract(boss.position()).multiply(1.0, 0.0, 1.0);
        // The push points away from the boss, or along its body facing when both stand on the same
        // spot. A fling deals 6 damage and pushes 1.4 sideways and 0.6 up; a plain release pushes
        // 0.4 and 0.2.
        Vec3 dir = away.lengthSqr() < 1.0e-4 ? Vec3.directionFromRotation(0.0F, boss.yBodyRot) : away.normalize();
        if (fling) {
            victim.hurtServer(level, boss.damageSources().mobAttack(boss), 6.0F);
            victim.push(dir.x * 1.4, 0.6, dir.z * 1.4);
        } else {
            victim.push(dir.x * 0.4, 0.2, dir.z * 0.4);
        }
        victim.syncVelocity = true;
    }

    @Nullable LivingEntity held() {
        return held;
    }

    // ---- The war-howl: Phase 2 opener. ----

    private void tickHowl(ServerLevel level, @Nullable LivingEntity target) {
        if (target != null && stateTicks < 8) {
            faceTarget(target, 8.0F);
        }
        if (stateTicks == HOWL_AT) {
            PaleHunger.howl(level, boss.getX(), boss.getY() + 4.0, boss.getZ(), 6.0F, 0.7F);
            Vec3 c = boss.maw();
            level.sendParticles(ParticleTypes.SONIC_BOOM, c.x, c.y, c.z, 1, 0.0, 0.0, 0.0, 0.0);
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, boss.getX(), boss.getY() + 1.0, boss.getZ(),
                    40, 6.0, 1.0, 6.0, 0.01);
            // The box reaches 22 blocks out but only 10 up or down. The distance check then trims
            // its corners to a 22-block sphere, so only players inside both get the effects.
            for (Player p : level.getEntitiesOfClass(Player.class,
                    boss.getBoundingBox().inflate(22.0, 10.0, 22.0),
                    player -> player.isAlive() && !player.isCreative() && !player.isSpectator())) {
                if (p.distanceToSqr(boss) <= 22.0 * 22.0) {
                    p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 140, 0));
                    p.addEffect(new MobEffectInstance(MobEffects.HUNGER, 160, 1));
                    p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 0));
                }
            }
        }
        if (stateTicks >= HOWL_LENGTH) {
            howlCooldown = 420;
            enter(Action.NONE);
        }
    }

    // ---- Food Call ----

    private @Nullable ItemEntity scanBait() {
        // Keeps the current bait while it is alive. Otherwise it rescans at most once every 5
        // ticks and caches the result, which may be null.
        if (bait != null && bait.isAlive()) {
            return bait;
        }
        if (boss.tickCount >= nextBaitScan) {
            nextBaitScan = boss.tickCount + 5;
            bait = findBait();
        }
        return bait;
    }

    private @Nullable ItemEntity findBait() {
        // Searches 14 blocks out horizontally and 4 vertically; the nearest matching item wins.
        List<ItemEntity> items = boss.level().getEntitiesOfClass(ItemEntity.class,
                boss.getBoundingBox().inflate(BAIT_RANGE, 4.0, BAIT_RANGE),
                item -> item.isAlive() && isBait(item.getItem()));
        ItemEntity best = null;
        for (ItemEntity e : items) {
            if (best == null || e.distanceToSqr(boss) < best.distanceToSqr(boss)) {
                best = e;
            }
        }
        return best;
    }

    static boolean isBait(ItemStack stack) {
        return stack.is(Items.BEEF) || stack.is(Items.PORKCHOP) || stack.is(Items.MUTTON)
                || stack.is(Items.CHICKEN) || stack.is(Items.RABBIT) || stack.is(Items.ROTTEN_FLESH)
                || stack.is(Items.COD) || stack.is(Items.SALMON);
    }

    /** Devours the scanned bait directly. */
    private void devour() {
        ItemEntity meat = bait;
        if (meat == null || !meat.isAlive()) {
            return;
        }
        // At most five items of the stack count: a stack of 3 heals 12, and a stack of 16 heals
        // 20. The whole item entity is discarded either way.
        int pieces = Math.min(5, meat.getItem().getCount());
        boss.heal(4.0F * pieces);
        // Captured so the feed particles show the eaten item.
        ItemStack eaten = meat.getItem().copy();
        meat.discard();
        bait = null;
        feedStack = eaten;
    }

    private void tickFeed(ServerLevel level) {
        if (stateTicks % 8 == 2) {
            playSound(level, PaleHunger.FEED.get(), 1.6F, 0.6F + boss.getRandom().nextFloat() * 0.2F);
            // Item particles of the eaten meat at his mouth.
            Vec3 m = boss.ahead(2.6, 0.0, 1.0);
            // When no eaten stack is recorded, beef particles are shown instead.
            ItemStack shown = feedStack.isEmpty() ? new ItemStack(Items.BEEF) : feedStack;
            level.sendParticles(new net.minecraft.core.particles.ItemParticleOption(ParticleTypes.ITEM, shown.getItem()),
                    m.x, m.y, m.z, 8, 0.3, 0.2, 0.3, 0.1);
        }
        // Feeding lasts 60 ticks (40 in phase two), then blocks bait-seeking for 300 ticks.
        if (stateTicks >= (phaseTwo() ? 40 : FEED_LENGTH)) {
            feedCooldown = 300;
            bait = null;
            enter(Action.NONE);
        }
    }

    /** Last item devoured this cycle. The feed particles render this item. */
    private ItemStack feedStack = ItemStack.EMPTY;

    // ---- Stalk + ambush ----

    void startStalk(LivingEntity victim) {
        // Can start from any state. enter doesn't stop navigation for STALK, so the current path
        // carries over until tickStalk repaths.
        stalkVictim = victim;
        enter(Action.STALK);
        if (boss.level() instanceof ServerLevel level) {
            playSound(level, PaleHunger.FOG.get(), 2.5F, 0.7F);
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, boss.getX(), boss.getY() + 2.0, boss.getZ(),
                    40, 1.5, 2.0, 1.5, 0.02);
        }
    }

    private void tickStalk(ServerLevel level) {
        LivingEntity victim = stalkVictim;
        if (victim == null || !isValidTarget(victim)) {
            enter(Action.NONE);
            return;
        }
        // The stalk was broken: snap out of it.
        if (boss.stalkBroken) {
            boss.stalkBroken = false;
            playSound(level, PaleHunger.FOG.get(), 2.5F, 1.2F);
            stagger(20);
            return;
        }
        boolean lit = PaleHungerEntity.holdsLight(victim);
        // Settle behind them, or in front of them if they hold a light.
        Vec3 look = Vec3.directionFromRotation(0.0F, victim.getYHeadRot()).multiply(1.0, 0.0, 1.0).normalize();
        Vec3 dest = victim.position().add(look.scale(lit ? 3.5 : -3.0));
        double dist = boss.distanceTo(victim);
        if (--repathTicks <= 0) {
            repathTicks = 6;
            if (!boss.getNavigation().moveTo(dest.x, dest.y, dest.z, 1.55)) {
                boss.getNavigation().moveTo(victim, 1.55);
            }
        }
        // Audible tells on a slow clock, so a careful player can read the approach.
        if (stateTicks % 24 == 12 && dist < 28.0) {
            playSound(level, PaleHunger.SNAP.get(), 1.4F, 0.9F + boss.getRandom().nextFloat() * 0.3F);
            if (stateTicks % 48 == 12) {
                playSound(level, PaleHunger.BREATH.get(), 1.2F, 0.7F);
            }
        }
        // Whisper to the victim every 3.5 seconds.
        if (stateTicks % 70 == 35 && victim instanceof ServerPlayer player && dist < 32.0) {
            // Picks one of five translation keys, suffixed 0 to 4, with the player's name as the
            // argument.
            int line = boss.getRandom().nextInt(5);
            player.sendOverlayMessage(Component.translatable(
                    "message.forsaken_bosses.pale_hunger.whisper." + line, player.getName())
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            playSound(level, PaleHunger.WHISPER.get(), 1.0F, 0.8F);
        }
        // In phase two, every 40 ticks, an unlit victim within 14 blocks gets 60 ticks of
        // Darkness.
        if (phaseTwo() && stateTicks % 40 == 0 && dist < 14.0 && !lit) {
            victim.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0));
        }
        // Ambush when close and unseen (or lit, or after a long stalk), or nearby when the stalk runs out.
        boolean behind = !lit && !isLookingAt(victim, 60.0F);
        // For example, an unlit victim 3 blocks away and facing away is ambushed at once, while
        // one facing the boss is ambushed only after tick 160. At tick 220 the ambush still fires
        // within 6 blocks; otherwise the stalk gives up.
        if ((dist < 3.4 && (behind || lit || stateTicks > 160)) || (stateTicks >= STALK_MAX && dist < 6.0)) {
            boss.setTarget(victim);
            enter(Action.AMBUSH);
            return;
        }
        if (stateTicks >= STALK_MAX) {
            enter(Action.NONE);
        }
    }

    /** Whether {@code e} is looking toward the boss within {@code angle} degrees. */
    private boolean isLookingAt(LivingEntity e, float angle) {
        // Uses the same yaw math as isInFront, but compares against the entity's head yaw; two
        // entities on the same spot count as looking.
        Vec3 to = boss.position().subtract(e.position()).multiply(1.0, 0.0, 1.0);
        if (to.lengthSqr() < 1.0e-4) {
            return true;
        }
        float yaw = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90.0F;
        return Math.abs(Mth.wrapDegrees(yaw - e.getYHeadRot())) < angle;
    }

    private void tickAmbush(ServerLevel level, @Nullable LivingEntity target) {
        if (stateTicks == 1) {
            playSound(level, PaleHunger.FOG.get(), 2.5F, 1.0F);
            playSound(level, PaleHunger.HOWL.get(), 2.0F, 1.3F);
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, boss.getX(), boss.getY() + 2.0, boss.getZ(),
                    30, 1.2, 1.5, 1.2, 0.05);
        }
        if (target != null && stateTicks < AMBUSH_HIT) {
            faceTarget(target, 40.0F);
        }
        // A single swing with the rake's reach (4.8 blocks, 80 degrees), heavier damage and added
        // Hunger.
        if (stateTicks == AMBUSH_HIT) {
            playSound(level, PaleHunger.RAKE.get(), 2.5F, 0.7F);
            for (LivingEntity e : victims(level, boss.getBoundingBox().inflate(4.0, 0.5, 4.0))) {
                if (horizontalDistance(e) > 4.8 || !isInFront(e, 80.0F)) {
                    continue;
                }
                if (e.hurtServer(level, boss.damageSources().mobAttack(boss), phaseTwo() ? 16.0F : 14.0F)) {
                    feedOn(level, e, 3, 4.0F);
                    e.addEffect(new MobEffectInstance(MobEffects.HUNGER, 160, 1));
                }
            }
        }
        if (stateTicks >= AMBUSH_LENGTH) {
            meleeCooldown = Math.max(meleeCooldown, 10);
            enter(Action.NONE);
        }
    }

    // ---- The giant leap ----

    void startLeap(Vec3 to, boolean thenStalk) {
        // Resets the launch flag, so tickLeap starts with the crouch each time.
        leapTarget = to;
        leapLaunched = false;
        stalkAfterLeap = thenStalk;
        enter(Action.LEAP);
    }

    private void tickLeap(ServerLevel level) {
        Vec3 to = leapTarget;
        if (to == null) {
            enter(Action.NONE);
            return;
        }
        if (!leapLaunched) {
            // Turn toward the landing spot during the crouch.
            float yaw = (float) (Mth.atan2(to.z - boss.getZ(), to.x - boss.getX()) * Mth.RAD_TO_DEG) - 90.0F;
            setRotation(Mth.approachDegrees(boss.getYRot(), yaw, 30.0F));
            if (stateTicks >= LEAP_CROUCH) {
                launch(to);
                leapLaunched = true;
                playSound(level, PaleHunger.LEAP.get(), 2.5F, 0.7F);
            }
            return;
        }
        // Landing isn't checked until four ticks after launch, so a boss still on the ground just
        // after take-off doesn't count as landed. Landing, or touching something climbable (running
        // into a wall), deals 10 damage to everything within 3 blocks and pushes it outward.
        if (stateTicks > LEAP_CROUCH + 4 && (boss.onGround() || boss.horizontalCollision)) {
            playSound(level, PaleHunger.IMPACT.get(), 3.0F, 0.6F);
            BlockState under = level.getBlockState(boss.blockPosition().below());
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under),
                    boss.getX(), boss.getY() + 0.1, boss.getZ(), 50, 1.8, 0.1, 1.8, 0.2);
            for (LivingEntity e : victims(level, boss.getBoundingBox().inflate(3.0, 1.0, 3.0))) {
                if (e.hurtServer(level, boss.damageSources().mobAttack(boss), 10.0F)) {
                    Vec3 away = e.position().subtract(boss.position()).multiply(1.0, 0.0, 1.0);
                    // A victim on the boss's exact spot is pushed along +X.
                    Vec3 dir = away.lengthSqr() < 1.0e-4 ? new Vec3(1.0, 0.0, 0.0) : away.normalize();
                    e.push(dir.x * 1.1, 0.5, dir.z * 1.1);
                    e.syncVelocity = true;
                }
            }
            leapCooldown = phaseTwo() ? 60 : 90;
            leapTarget = null;
            // The leap → stalk combo.
            if (stalkAfterLeap && stalkVictim != null && isValidTarget(stalkVictim)) {
                // evade sets stalkAfterLeap, so an evade leap chains into stalking the culprit
                // while it is still a valid target.
                startStalk(stalkVictim);
            } else {
                enter(Action.NONE);
            }
            return;
        }
        if (stateTicks >= LEAP_MAX) {
            leapTarget = null;
            enter(Action.NONE);
        }
    }

    /** Launches on an arc toward {@code to}, peaking three blocks above the higher end. */
    private void launch(Vec3 to) {
        // Uses a gravity of 0.08 per tick squared. The arc rises to apex = max(dy, 0) + 3; flight
        // time is the rise time vy/g plus the fall from the apex to the landing height, taken as
        // at least 0.5. Horizontal speed uses the same 0.91 series as the lunge over that time.
        // Example: level ground 12 blocks away gives apex 3, vy of about 0.69, about 17.3 ticks
        // and vh of about 1.34. Caps of 2.4 horizontal and 1.6 vertical clamp vy once the apex
        // passes about 14.5 blocks.
        final double g = 0.08;
        double dy = to.y - boss.getY();
        double apex = Math.max(dy, 0.0) + 3.0;
        double vy = Math.sqrt(2.0 * g * apex);
        double ticks = vy / g + Math.sqrt(2.0 * Math.max(0.5, apex - dy) / g);
        Vec3 flat = to.subtract(boss.position()).multiply(1.0, 0.0, 1.0);
        double d = flat.length();
        double vh = d < 0.1 ? 0.0 : Math.min(2.4, d * 0.09 / (1.0 - Math.pow(0.91, ticks)));
        Vec3 h = d < 0.1 ? Vec3.ZERO : flat.scale(vh / d);
        boss.setDeltaMovement(h.x, Math.min(1.6, vy * 1.05), h.z);
    }

    // ---- Mace smash counter ----
    // Anything holding a Mace and falling onto the boss gets tossed back.

    /** True if {@code e} is currently falling onto the boss with a Mace in hand. */
    private boolean isSmashThreat(LivingEntity e) {
        if (!e.isAlive() || e == boss) {
            return false;
        }
        if (!e.getMainHandItem().is(Items.MACE)) {
            return false;
        }
        if (e instanceof Player p && (p.isCreative() || p.isSpectator())) {
            return false;
        }
        // On the ground, gliding or in water: not a smash.
        if (e.onGround() || e.isFallFlying() || e.isInWater()) {
            return false;
        }
        // Must be above the upper part of the boss.
        double dy = e.getY() - (boss.getY() + boss.getBbHeight() * 0.6);
        if (dy < 0.3) {
            return false;
        }
        // Falling, close enough horizontally and less than eight blocks up.
        boolean falling = e.fallDistance > 1.5 || e.getDeltaMovement().y < -0.3;
        // The horizontal radius widens with height, 3.5 + 0.3·dy, which is 5.0 blocks at dy 5.
        // Falling means more than 1.5 blocks of fall distance or a downward speed over 0.3.
        return horizontalDistance(e) < 3.5 + dy * 0.3 && falling && dy < 8.0;
    }

    private @Nullable LivingEntity incomingSmash(ServerLevel level) {
        // Searches 6 blocks out around the boss, from its feet to 10 blocks above its top, and
        // returns the first entity that passes isSmashThreat, in whatever order the level lists
        // them.
        net.minecraft.world.phys.AABB around = boss.getBoundingBox().inflate(6.0, 0.0, 6.0).expandTowards(0.0, 10.0, 0.0);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, around, this::isSmashThreat)) {
            return e;
        }
        return null;
    }

    /** The toss: turn to the smasher and send it airborne. */
    private void toss(ServerLevel level, LivingEntity smasher) {
        if (state == Action.DYING) {
            return;
        }
        releaseGrip(false);
        tossCooldown = 50;
        Vec3 away = smasher.position().subtract(boss.position()).multiply(1.0, 0.0, 1.0);
        // A smasher on the boss's exact spot is sent 90 degrees off the body facing.
        Vec3 dir = away.lengthSqr() < 1.0e-4 ? Vec3.directionFromRotation(0.0F, boss.yBodyRot + 90.0F)
                : away.normalize();
        float yaw = (float) (Mth.atan2(dir.z, dir.x) * Mth.RAD_TO_DEG) - 90.0F;
        setRotation(yaw);
        // Damage + knockup, in the launch direction.
        smasher.resetFallDistance();
        smasher.hurtServer(level, boss.damageSources().mobAttack(boss), 8.0F);
        smasher.resetFallDistance();
        smasher.setDeltaMovement(dir.x * 1.6, 0.9, dir.z * 1.6);
        smasher.syncVelocity = true;
        playSound(level, PaleHunger.IMPACT.get(), 2.5F, 1.2F);
        level.sendParticles(ParticleTypes.CRIT, smasher.getX(), smasher.getY() + 1.0, smasher.getZ(),
                20, 0.5, 0.5, 0.5, 0.3);
        enter(Action.TOSS);
    }

    /**
     * Leaps about twelve blocks away from {@code from}, then stalks the culprit
     * (or the current target) once landed.
     */
    void evade(ServerLevel level, Vec3 from, @Nullable LivingEntity culprit) {
        // Ignored while on cooldown, during a phase shift, while dying, or mid-leap.
        if (evadeCooldown > 0 || state == Action.PHASE_SHIFT || state == Action.DYING || state == Action.LEAP) {
            return;
        }
        evadeCooldown = 40;
        releaseGrip(false);
        Vec3 away = boss.position().subtract(from).multiply(1.0, 0.0, 1.0);
        Vec3 dir = away.lengthSqr() < 1.0e-4 ? Vec3.directionFromRotation(0.0F, boss.getYRot() + 180.0F)
                : away.normalize();
        // ~12-block target, snapped to the surface height unless that is far off.
        Vec3 spot = boss.position().add(dir.scale(12.0));
        // The landing point is 12 blocks along dir. The surface height there, from the
        // MOTION_BLOCKING_NO_LEAVES heightmap, is used only when within 10 blocks of the boss's
        // feet; otherwise the boss's own height is used.
        int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mth.floor(spot.x), Mth.floor(spot.z));
        playSound(level, PaleHunger.SNIFF.get(), 2.5F, 0.8F);
        stalkVictim = culprit != null && isValidTarget(culprit) ? culprit : boss.getTarget();
        // startLeap zeroes stateTicks, and the next line sets it to 8. Because tick increments
        // before tickLeap runs, the launch comes on the second tick instead of the tenth. The
        // follow-up stalk is requested only when stalkVictim is non-null; tickLeap re-checks its
        // validity on landing.
        startLeap(new Vec3(spot.x, Math.abs(y - boss.getY()) < 10.0 ? y : boss.getY(), spot.z), stalkVictim != null);
        // Skip most of the crouch.
        stateTicks = 8;
    }

    // ---- Scent of food ----

    void smell(ServerLevel level, LivingEntity eater) {
        // Makes the eater the target, zeroes the lunge cooldown, and keeps the scent for 120
        // ticks.
        scentOf = eater;
        scentUntil = boss.tickCount + 120;
        boss.setTarget(eater);
        lungeCooldown = 0;
        playSound(level, PaleHunger.SNIFF.get(), 2.5F, 0.7F);
    }

    // ---- Phase shift ----

    private void tickPhaseShift(ServerLevel level) {
        if (stateTicks == 1) {
            playSound(level, PaleHunger.HURT.get(), 3.0F, 0.6F);
        }
        // Feeding sounds and damage particles every 5 ticks, from tick 10 through tick 25.
        if (stateTicks > 8 && stateTicks < PHASE_SHIFT_AT - 6 && stateTicks % 5 == 0) {
            playSound(level, PaleHunger.FEED.get(), 1.5F, 0.5F);
            level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, boss.getX(), boss.getY() + 2.5, boss.getZ(),
                    4, 0.6, 0.6, 0.6, 0.05);
        }
        if (stateTicks == PHASE_SHIFT_AT) {
            boss.enterPhaseTwo(level);
        }
        if (stateTicks >= PHASE_SHIFT_LENGTH) {
            // Short howl and stalk cooldowns follow the shift, so the howl and stalk come into
            // play soon after phase two begins.
            howlCooldown = 40;
            stalkCooldown = 140;
            enter(Action.NONE);
        }
    }

    // ---- Helpers ----

    private List<LivingEntity> victims(ServerLevel level, net.minecraft.world.phys.AABB box) {
        // Used by every attack. It leaves out the boss, every PaleHungerEntity, dead entities, and
        // creative or spectator players.
        return level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != boss && e.isAlive()
                        && !(e instanceof PaleHungerEntity)
                        && (!(e instanceof Player p) || (!p.isCreative() && !p.isSpectator())));
    }

    private boolean isValidTarget(@Nullable LivingEntity target) {
        if (target == null || !target.isAlive()) {
            return false;
        }
        if (target instanceof Player p && (p.isCreative() || p.isSpectator())) {
            return false;
        }
        // Range limit of 128 blocks, compared squared.
        return boss.distanceToSqr(target) < 128.0 * 128.0;
    }

    private double horizontalDistance(LivingEntity target) {
        double dx = target.getX() - boss.getX();
        double dz = target.getZ() - boss.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private boolean isInFront(LivingEntity target, float maxAngle) {
        // atan2 minus 90 degrees turns the offset into the game's yaw convention, where 0 faces
        // +Z. wrapDegrees keeps the difference between -180 and 180 before it is compared.
        float yaw = (float) (Mth.atan2(target.getZ() - boss.getZ(), target.getX() - boss.getX()) * Mth.RAD_TO_DEG) - 90.0F;
        return Math.abs(Mth.wrapDegrees(yaw - boss.yBodyRot)) < maxAngle;
    }

    private void faceTarget(LivingEntity target, float maxTurn) {
        float yaw = (float) (Mth.atan2(target.getZ() - boss.getZ(), target.getX() - boss.getX()) * Mth.RAD_TO_DEG) - 90.0F;
        // Turns at most maxTurn degrees per call toward the target.
        setRotation(Mth.approachDegrees(boss.getYRot(), yaw, maxTurn));
    }

    /**
     * All three yaw fields are set together, so the body and head never lag behind the heading.
     */
    private void setRotation(float yaw) {
        boss.setYRot(yaw);
        boss.yBodyRot = yaw;
        boss.yHeadRot = yaw;
    }

    private void playSound(ServerLevel level, SoundEvent sound, float volume, float pitch) {
        // Sounds play 3 blocks above the boss's feet, and no player is excluded.
        level.playSound(null, boss.getX(), boss.getY() + 3.0, boss.getZ(), sound, boss.getSoundSource(), volume, pitch);
    }
}
