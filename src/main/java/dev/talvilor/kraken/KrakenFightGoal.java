/*
 * Runs a sea boss's whole fight as one server-side AI goal. Each tick it counts down the move
 * cooldowns, checks the target, tracks how long the body has been wet or dry and fires any queued
 * tentacle spawns. One-shot flags on the entity can then interrupt the current state before the
 * handler for that state runs. Each attack begins in a start method that calls enter() and sets
 * per-move latch fields, advances on stateTicks, and hands control back through endAttack(), which
 * rolls the next delay and returns to stalking. Phase two, read from the entity, shortens delays,
 * raises damage and unlocks extra moves.
 */
package dev.talvilor.kraken;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The kraken's fight logic as a single state machine. The cycle:
 *
 *   stalk -> roll an attack -> run it -> stalk
 *
 * plus reactive states that interrupt it: ROAR on the phase shift, STAGGER when a
 * stagger is pending, BEACHED when the boss ends up on land, FLINCH when a grab is
 * broken off.
 */
final class KrakenFightGoal extends Goal {
    private final KrakenEntity kraken;
    /**
     * Current state of the machine, copied to the entity by enter(). NONE means stalking.
     */
    private KrakenEntity.Action state = KrakenEntity.Action.NONE;
    /**
     * Ticks since the last enter(). tick() increments it before each handler runs, so a state's
     * first handled tick sees 1, not 0. A few transitions overwrite it after enter() so a move
     * starts partway through.
     */
    private int stateTicks;

    // ---- timers (ticks)
    private int attackCooldown = 60;
    /**
     * All six cooldowns drop by one every tick in tick(), even during other moves, and may go
     * negative. A move is available once its counter is zero or below. The starting values hold
     * back the first use of each move after the goal begins.
     */
    private int inkCooldown = 120;
    private int maelstromCooldown = 200;
    private int surfaceCooldown = 0;
    private int pulseCooldown = 100;
    private int floorCooldown = 60;
    /**
     * Ticks until the orbit direction flips. Each flip resets it to 160..279.
     */
    private int orbitFlip = 200;

    // ---- stalking clock
    private double angle;
    /**
     * Sign of the orbit's angular step, either +1 or -1.
     */
    private float orbitDir = 1f;
    /**
     * Centre of the idle drift. It is captured from the boss's position on the first server tick
     * and moved to wherever a RISE ends.
     */
    @Nullable private Vec3 home;

    // ---- per-move latches
    private Vec3 lockDir = new Vec3(0, 0, 1);
    /**
     * Ambush waypoint beside the target. It is chosen when INK ends and steered toward while the
     * ambush counts down.
     */
    private Vec3 flank = Vec3.ZERO;
    /**
     * Fallback aim for SURFACE when the target is lost, and the hop destination while BEACHED.
     */
    private Vec3 waterTarget = Vec3.ZERO;
    /**
     * Arm index for the current grab, or -1 before any grab. setReach() passes it to the entity.
     */
    private int grabLimb = -1;
    /**
     * Ticks left in the ambush run after an ink cloud. While above zero it replaces normal
     * stalking.
     */
    private int ambush;
    /**
     * Water bolts still to fire in the current SPOUT.
     */
    private int bolts;
    /**
     * Length of the current STAGGER or DAZED, chosen when that state starts.
     */
    private int staggerLength;
    /**
     * Number of strikes in the current LASH, 1 or 2.
     */
    private int lashes;
    /**
     * Current tentacle extension in blocks. GRAB advances it, and RETRACT and FLINCH read it back
     * as their starting point.
     */
    private double grabReach;
    /**
     * Full extension for the grab. First it is the distance to the aim point plus two, capped at
     * GRAB_RANGE. After a catch it becomes the victim's distance, at least 2.5.
     */
    private double grabStartReach;
    /**
     * True while the current grab is the phase-two retry with the other arm. It blocks a third
     * attempt.
     */
    private boolean secondGrab;
    /**
     * Whether RECOVER regrows severed limbs. A stagger from the entity flag sets it, and a crash
     * daze clears it.
     */
    private boolean regrowOnRecover;
    /**
     * Entity pinned at the tentacle tip during HOLD. Only release() clears it.
     */
    private @Nullable LivingEntity held;
    /**
     * Ids of entities already hit in the current move. Hit checks that run on several ticks use it
     * to damage each victim once. enter() empties it.
     */
    private final Set<Integer> hitThisMove = new HashSet<>();
    /**
     * Tentacles queued by SURFACE and FLOOR. tickPendingTentacles fires each one when its tick
     * arrives, even if the state has changed since.
     */
    private final List<PendingTentacle> pending = new ArrayList<>();

    /**
     * Dry ticks in a row. Above 10, the boss is forced into BEACHED.
     */
    private int dryTicks;
    /**
     * Wet ticks in a row. Above 5, BEACHED ends.
     */
    private int wetTicks;
    /**
     * Ticks in a row the current target could not be reached. Past 200, the target is dropped.
     */
    private int unreachable;

    /**
     * tick is an absolute kraken.tickCount value, not a delay. base is where the tentacle appears,
     * and towards is its fallback aim.
     */
    private record PendingTentacle(int tick, Vec3 base, Vec3 towards) {}

    KrakenFightGoal(KrakenEntity kraken) {
        this.kraken = kraken;
        // Claiming MOVE, LOOK and JUMP stops other goals that need those flags from running while
        // this goal is active.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        // With no canContinueToUse override, the base Goal reuses this check, so the goal runs for
        // the boss's whole life.
        return kraken.isAlive();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Without this, the goal selector would tick the goal only every other tick, which would
        // double every tick-counted timing below.
        return true;
    }

    // ------------------------------------------------------------------ tick loop

    @Override
    public void tick() {
        // All logic needs a ServerLevel, so nothing runs on the client side.
        if (!(kraken.level() instanceof ServerLevel level)) return;
        // Sets the drift anchor once, on the first server tick.
        if (home == null) home = kraken.position();

        // The cooldowns run down even mid-attack, so time spent in other moves counts toward the
        // next one.
        attackCooldown--;
        inkCooldown--;
        maelstromCooldown--;
        surfaceCooldown--;
        pulseCooldown--;
        floorCooldown--;

        LivingEntity target = kraken.getTarget();
        // A dead target, or a player in creative or spectator mode, counts as no target for this
        // tick. The entity's own target is left unchanged.
        if (!isValidTarget(target)) target = null;

        if (kraken.isInWater()) { dryTicks = 0; wetTicks++; } else { dryTicks++; wetTicks = 0; }

        // Queued tentacles fire before the interrupt checks, so a stagger or roar cannot cancel
        // tentacles already scheduled.
        tickPendingTentacles(level);

        // Reactive events pre-empt the current state (except ROAR, which completes, and
        // DYING).
        if (kraken.phaseShiftPending && state != KrakenEntity.Action.ROAR && state != KrakenEntity.Action.DYING) {
            // Only the first matching branch runs each tick. A phase shift beats a stagger, which
            // beats a broken grab, a rise and beaching. Flags that lose stay set for a later tick,
            // except that a phase shift also clears a pending stagger.
            kraken.phaseShiftPending = false;
            kraken.staggerPending = false;
            release(level, false);
            enter(KrakenEntity.Action.ROAR);
            Kraken.roar(level, kraken.getX(), kraken.getY(), kraken.getZ(), 6f, 0.55f);
        } else if (kraken.staggerPending && state != KrakenEntity.Action.ROAR && !state.reeling()) {
            // A stagger is refused during ROAR and in any state whose reeling() is true. The flag
            // then stays pending until that state ends.
            kraken.staggerPending = false;
            startStagger(level, /* regrow */ true);
        } else if (kraken.grabReleasePending) {
            // The flag is cleared even when no grab is active, so a release request outside GRAB
            // or HOLD is dropped.
            kraken.grabReleasePending = false;
            if (state == KrakenEntity.Action.HOLD || state == KrakenEntity.Action.GRAB) {
                release(level, true);
                enter(KrakenEntity.Action.FLINCH);
            }
        } else if (kraken.risingPending && state != KrakenEntity.Action.ROAR) {
            kraken.risingPending = false;
            release(level, false);
            enter(KrakenEntity.Action.RISE);
        } else if (dryTicks > 10 && state != KrakenEntity.Action.BEACHED && state != KrakenEntity.Action.ROAR
                && !state.reeling()) {
            // More than ten dry ticks force BEACHED from any state except ROAR, BEACHED itself or
            // a reeling state. Any victim is dropped without a throw.
            release(level, false);
            enter(KrakenEntity.Action.BEACHED);
        }

        stateTicks++;
        switch (state) {
            case NONE -> stalk(level, target);
            case RISE -> tickRise(level, target);
            case LASH -> tickLash(level, target);
            case GRAB -> tickGrab(level, target);
            case HOLD -> tickHold(level);
            case RETRACT -> tickRetract();
            case BITE -> tickBite(level, target);
            case INK -> tickInk(level, target);
            case MAELSTROM -> tickMaelstrom(level);
            case RAM_WINDUP -> tickRamWindup(level, target);
            case RAM -> tickRam(level, target);
            case SPOUT -> tickSpout(level, target);
            case SURFACE -> tickSurface(level, target);
            case FLOOR -> tickFloor(level, target);
            case PULSE -> tickPulse(level);
            case FLINCH -> tickFlinch();
            case STAGGER, DAZED -> tickStagger(level);
            case RECOVER -> tickRecover(level);
            case ROAR -> tickRoar(level);
            case BEACHED -> tickBeached(level);
            // Other actions, DYING among them, get no handling here, so the boss does nothing
            // further in those states.
            default -> {
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    private boolean phaseTwo() {
        // The boss is in phase one until the entity reports phase 2 or higher. Most tuning values
        // below branch on this.
        return kraken.getPhase() >= 2;
    }

    /**
     * Every state change goes through here. It restarts the move clock, copies the action to the
     * entity and empties the hit set, so each move starts with no prior hits.
     */
    private void enter(KrakenEntity.Action next) {
        state = next;
        stateTicks = 0;
        kraken.setAction(next);
        hitThisMove.clear();
    }

    private static boolean isValidTarget(@Nullable LivingEntity t) {
        if (t == null || !t.isAlive()) return false;
        // Non-players only need to be alive. Players must also not be in creative or spectator
        // mode.
        return !(t instanceof Player p) || (!p.isCreative() && !p.isSpectator());
    }

    /**
     * Filter for everything the boss may damage or shove. It uses the same player rules as
     * isValidTarget and always excludes every KrakenEntity, including the boss itself.
     */
    private static boolean affected(Entity e) {
        return e.isAlive() && !(e instanceof KrakenEntity)
                && (!(e instanceof Player p) || (!p.isCreative() && !p.isSpectator()));
    }

    private boolean chance(float p) {
        // True with probability p. For example, chance(0.6f) succeeds about six times in ten.
        return kraken.getRandom().nextFloat() < p;
    }

    /** Server-side sound at the body, using the creature's sound source. */
    private void sound(ServerLevel level, SoundEvent event, float volume, float pitch) {
        // A null player means the sound reaches every nearby player.
        level.playSound(null, kraken.getX(), kraken.getY() + 1.4, kraken.getZ(), event, kraken.getSoundSource(), volume, pitch);
    }

    private boolean hurt(ServerLevel level, Entity target, float amount) {
        // Returns whether the damage was applied. Callers knock a target back only on true, so an
        // immune or blocked target is not shoved.
        return target.hurtServer(level, kraken.damageSources().mobAttack(kraken), amount);
    }

    private static void push(Entity e, Vec3 velocity) {
        e.setDeltaMovement(velocity);
        // Marks the new velocity to be sent to clients, so a push made on the server shows up for
        // the pushed entity.
        e.syncVelocity = true;
    }

    private Vec3 centre() {
        // Body centre for area effects, a fixed 1.375 blocks above the entity's position.
        return kraken.position().add(0, 1.375, 0);
    }

    private static Vec3 middle(Entity e) {
        // Vertical midpoint of an entity's box, used as its aim point.
        return e.position().add(0, e.getBbHeight() * 0.5, 0);
    }

    private boolean water(ServerLevel level, BlockPos pos) {
        // Any fluid tagged as water counts, including flowing water.
        return level.getFluidState(pos).is(FluidTags.WATER);
    }

    /**
     * Climbs through up to 48 water blocks and returns the height of the first non-water block
     * above. Example: with water filling y 50 to 62 and p at 55.3, it returns 63. A point outside
     * water returns its own y.
     */
    private double surfaceAbove(ServerLevel level, Vec3 p) {
        BlockPos.MutableBlockPos m = BlockPos.containing(p).mutable();
        if (!water(level, m)) return p.y;
        for (int i = 0; i < 48 && water(level, m.above()); i++) m.move(0, 1, 0);
        return m.getY() + 1.0;
    }

    /**
     * Mirror of surfaceAbove going down, scanning at most 48 blocks. With water from y 50 to 62
     * and p at 55.3, the scan stops at block 49 and returns 50, the top face of that block. A
     * point outside water returns the top of its own block.
     */
    private double floorBelow(ServerLevel level, Vec3 p) {
        BlockPos.MutableBlockPos m = BlockPos.containing(p).mutable();
        for (int i = 0; i < 48 && water(level, m); i++) m.move(0, -1, 0);
        return m.getY() + 1.0;
    }

    /** Slide a point back toward the boss until it's (preferably) inside water. */
    private Vec3 inWater(ServerLevel level, Vec3 point) {
        Vec3 p = point;
        Vec3 here = kraken.position();
        // Each failed step moves the point a quarter of the remaining way toward the boss. After
        // ten steps only 0.75^10, about 6%, of the original offset remains, so a far dry point
        // ends near the boss.
        int limit = 10;
        while (limit-- > 0) {
            // The test height is capped 1.5 blocks below the surface above the boss. An aim point
            // in the air over water therefore still finds the water beneath it.
            BlockPos pos = BlockPos.containing(p.x, Math.min(p.y, surfaceAbove(level, here) - 1.5), p.z);
            if (water(level, pos)) break;
            p = p.add(here.subtract(p).scale(0.25));
        }
        // Clamp between the floor and the surface.
        Vec3 probe = new Vec3(p.x, Math.min(p.y, surfaceAbove(level, here) - 1.5), p.z);
        // If even the capped probe is dry, the result falls back to the boss's own position.
        if (!water(level, BlockPos.containing(probe))) return here;
        double top = surfaceAbove(level, probe) - 3.0;
        double bottom = floorBelow(level, probe) + 0.3;
        // Keeps the point at least 3 blocks under the surface and 0.3 above the floor. In water
        // too shallow for both, the floor limit wins. Example: floor 50 and surface 63 clamp y to
        // 50.3..60.
        return new Vec3(p.x, bottom > top ? bottom : Mth.clamp(p.y, bottom, top), p.z);
    }

    private boolean reachable(ServerLevel level, LivingEntity target) {
        // A target in water or riding a boat always counts as reachable.
        if (target.isInWater() || target.getVehicle() instanceof AbstractBoat) return true;
        // Land target: is there water near it to strike from?
        for (int dx = -6; dx <= 6; dx += 3) {
            for (int dz = -6; dz <= 6; dz += 3) {
                // Checks a 5 by 5 grid spaced 3 blocks apart, out to 6 blocks each way around the
                // target. One spot where a tentacle could surface is enough.
                if (KrakenTentacle.surfaceSpot(level, target.getX() + dx, target.getZ() + dz, target.getY()) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    private void endAttack() {
        // Rolls the next attack delay: 55..94 ticks in phase one and 34..59 in phase two (base
        // plus nextInt of 40 or 26). Callers that set attackCooldown after this call replace the
        // roll.
        int base = phaseTwo() ? 34 : 55;
        attackCooldown = base + kraken.getRandom().nextInt(phaseTwo() ? 26 : 40);
        // Resets the grab arm and jetting that moves may leave on, so every way out of an attack
        // clears them.
        secondGrab = false;
        kraken.setGrab(-1, 1f);
        kraken.setJetting(false);
        enter(KrakenEntity.Action.NONE);
    }

    private void release(ServerLevel level, boolean fling) {
        if (held != null) {
            // The throw runs from the beak through the victim's middle at 0.9 blocks per tick.
            // Without a throw the victim is stopped dead.
            Vec3 away = middle(held).subtract(kraken.beak()).normalize();
            push(held, fling ? away.scale(0.9) : Vec3.ZERO);
            held = null;
        }
        // The arm's grab pose is reset even when nothing was held.
        kraken.setGrab(-1, 1f);
    }

    /** World position of one arm's base, read off the arm rig's pose math. */
    private Vec3 limbBase(int limb) {
        // Takes a model-space point at the arm's base in the CROWN pose and converts it to world
        // space, so grab geometry follows the boss's rotation.
        double[] p = ArmRig.point(limb, ArmRig.Pose.CROWN, 0, 1);
        return kraken.modelToWorld(p[0], p[1], p[2]);
    }

    /** Snap facing and pitch to a direction vector, so visuals and damage vectors agree. */
    private Vec3 lookAlong(Vec3 dir) {
        // Minecraft yaw is measured from +Z, hence atan2(z, x) minus 90 degrees, and pitch is
        // negated because looking up is negative pitch. Pitch is capped at 60 degrees either way,
        // and the returned vector is rebuilt from the capped angles. A straight-down input
        // therefore comes back 30 degrees off vertical, and callers use the returned vector as the
        // real strike direction.
        float yaw = (float) (Mth.atan2(dir.z, dir.x) * Mth.RAD_TO_DEG) - 90f;
        float pitch = Mth.clamp((float) (-Mth.atan2(dir.y, dir.horizontalDistance()) * Mth.RAD_TO_DEG), -60f, 60f);
        kraken.setYRot(yaw);
        // Body and head yaw are set to the same value so all three agree at once.
        kraken.yBodyRot = yaw;
        kraken.yHeadRot = yaw;
        kraken.setXRot(pitch);
        return Vec3.directionFromRotation(pitch, yaw);
    }

    /** Damp the current movement by a factor. */
    private void brake(double factor) {
        // A factor below 1 slows the boss. At 0.85 per tick, about 20% of the speed is left after
        // 10 ticks (0.85^10 ≈ 0.197).
        kraken.setDeltaMovement(kraken.getDeltaMovement().scale(factor));
    }

    // ------------------------------------------------------------------------ stalk

    private void stalk(ServerLevel level, @Nullable LivingEntity target) {
        // With no reachable target the boss drifts, and with no target at all it also heals.
        if (target == null || !reachable(level, target)) {
            // The counter resets when there is no target and grows by one each tick while the
            // target is unreachable. After 201 such ticks in a row the target is dropped.
            unreachable = target == null ? 0 : unreachable + 1;
            if (target != null && unreachable > 200) {
                kraken.setTarget(null); // give up the chase
            }
            // Idle drift.
            Vec3 rest = inWater(level, home.add(
                    Math.cos(kraken.tickCount * 0.01) * 6.0, -2.0, Math.sin(kraken.tickCount * 0.01) * 6.0));
            // The drift point circles home at radius 6, two blocks down, advancing 0.01 radians
            // per tick, so one lap takes about 628 ticks. inWater keeps the point in water.
            kraken.steerTowards(rest, 0.08, 0.03);
            // Facing a point 20 ticks ahead along the current velocity makes the boss look where
            // it is swimming.
            kraken.faceTowards(rest.add(kraken.getDeltaMovement().scale(20)), 2f);
            kraken.setJetting(false);
            // Heal slowly while there is no target.
            if (target == null && kraken.tickCount % 20 == 0 && kraken.getHealth() < kraken.getMaxHealth()) {
                // That is one point per 20 ticks, and healing stops while a target exists, even an
                // unreachable one.
                kraken.heal(1f);
            }
            return;
        }
        unreachable = 0;
        double dist = kraken.distanceTo(target);

        // An ambush in progress comes before normal attacks. For 34 ticks the boss jets toward the
        // flank point at higher speed than when stalking, then strikes on the tick the counter
        // reaches zero.
        if (ambush > 0) {
            ambush--;
            kraken.steerTowards(inWater(level, flank), 0.42, 0.18);
            kraken.faceTowards(middle(target), 9f);
            kraken.setJetting(true);
            if (ambush == 0) ambushStrike(level, target, dist);
            return;
        }

        // When nothing fits, chooseAttack sets a short retry delay and returns false, and the boss
        // keeps orbiting this tick.
        if (attackCooldown <= 0 && chooseAttack(level, target, dist)) return;

        // Orbit the target, flipping direction now and then or on hitting a wall.
        if (--orbitFlip <= 0 || kraken.horizontalCollision) {
            // orbitFlip only counts down here, so the flip timer pauses during attacks. Hitting a
            // wall flips at once.
            orbitDir = -orbitDir;
            orbitFlip = 160 + kraken.getRandom().nextInt(120);
        }
        boolean wet = target.isInWater();
        // Phase two orbits tighter and faster.
        double radius = phaseTwo() ? 8.0 : 9.5;
        double speed = phaseTwo() ? 0.21 : 0.17;

        Vec3 aim;
        if (dist > 24) {
            // Too far: close in directly at full speed.
            aim = target.position();
            speed = 0.32;
        } else {
            // The angle step is speed over radius, the arc covered per tick. In phase one that is
            // 0.17/9.5 ≈ 0.018 radians, about 350 ticks per lap. In phase two it is 0.21/8 ≈
            // 0.026, about 240 ticks.
            angle += orbitDir * speed / radius;
            // A target in water is circled about a block below its feet, with a slow two-block
            // bob.
            double y = wet ? target.getY() - 1.0 + Math.sin(kraken.tickCount * 0.03) * 2.0
                    : target.getY() - 4.0; // stay a few blocks below a target out of the water
            aim = new Vec3(target.getX() + Math.cos(angle) * radius, y, target.getZ() + Math.sin(angle) * radius);
        }
        // Bursts rather than a glide: shove for a moment, then coast on that momentum.
        double cycle = (kraken.tickCount % 30) / 30.0;
        // While tickCount % 30 is below 9 the boss pushes at 1.6 times the speed, and for the
        // other 21 ticks at 0.65 times.
        double pulse = cycle < 0.3 ? 1.6 : 0.65;
        kraken.steerTowards(inWater(level, aim), speed * pulse, 0.07);
        // Jetting shows only during the straight close-in, the only case where speed reaches 0.32.
        kraken.setJetting(speed >= 0.32);
        if (dist < 28) kraken.faceTowards(middle(target), 4f);
        else kraken.faceTowards(kraken.position().add(kraken.getDeltaMovement().scale(20)), 4f);
    }

    // ------------------------------------------------------------------ decisions

    private boolean chooseAttack(ServerLevel level, LivingEntity target, double dist) {
        // A target not in water gets only the out-of-water options, tried in this order: surfacing
        // tentacles, a grab, then water bolts.
        boolean ground = !target.isInWater();
        boolean los = kraken.getSensing().hasLineOfSight(target);
        int tentacle = kraken.intactTentacle();

        // ---- target out of the water
        if (ground) {
            // When its cooldown is ready, SURFACE is still tried only 60% of the time, leaving
            // room for a grab or bolts.
            if (surfaceCooldown <= 0 && chance(0.6f)) return startSurface(level, target);
            if (tentacle >= 0 && los && dist < 13) return startGrab(tentacle, false);
            if (los && dist < 30) return startSpout();
            // Nothing fits, so the next try comes in 20 ticks.
            attackCooldown = 20;
            return false;
        }
        // A close target is bitten 70% of the time, before any weighted pick.
        if (dist < 4.5 && chance(0.7f)) {
            enter(KrakenEntity.Action.BITE);
            return true;
        }
        // Weighted pick among what's available.
        List<KrakenEntity.Action> options = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        // Each eligible move is added with a weight, and the ranges overlap. At 8 blocks, with
        // line of sight and an intact arm, LASH, GRAB and RAM_WINDUP all compete. RAM_WINDUP
        // weighs 2 there and 3 beyond 12 blocks.
        if (tentacle >= 0 && los && dist > 3.5 && dist < 10) add(options, weights, KrakenEntity.Action.LASH, 3);
        if (tentacle >= 0 && los && dist > 4.0 && dist < 13) add(options, weights, KrakenEntity.Action.GRAB, 3);
        if (inkCooldown <= 0 && dist < 14) add(options, weights, KrakenEntity.Action.INK, 2);
        // MAELSTROM needs at least four intact limbs.
        if (maelstromCooldown <= 0 && kraken.intactLimbs() >= 4 && dist < 15) add(options, weights, KrakenEntity.Action.MAELSTROM, 2);
        if (los && dist > 6 && dist < 24) add(options, weights, KrakenEntity.Action.RAM_WINDUP, dist > 12 ? 3 : 2);
        if (los && dist > 12) add(options, weights, KrakenEntity.Action.SPOUT, 2);
        if (phaseTwo() && pulseCooldown <= 0 && dist < 20) add(options, weights, KrakenEntity.Action.PULSE, 2);
        // FLOOR needs the target within 10 blocks of the floor beneath it.
        if (phaseTwo() && floorCooldown <= 0 && target.getY() - floorBelow(level, target.position()) < 10) {
            add(options, weights, KrakenEntity.Action.FLOOR, 2);
        }
        if (options.isEmpty()) {
            // Nothing is eligible, so the next try comes in 10 ticks.
            attackCooldown = 10;
            return false;
        }
        int total = weights.stream().mapToInt(Integer::intValue).sum();
        // Subtracts weights in order until the roll goes negative. With LASH 3, GRAB 3 and INK 2
        // (total 8), a roll of 5 leaves 2 after LASH and -1 after GRAB, so GRAB is picked. The
        // roll is always below the weight sum, so the loop always chooses and the getLast default
        // is never kept.
        int roll = kraken.getRandom().nextInt(total);
        KrakenEntity.Action pick = options.getLast();
        for (int i = 0; i < options.size(); i++) {
            roll -= weights.get(i);
            if (roll < 0) {
                pick = options.get(i);
                break;
            }
        }
        // Every start method called here returns true, so a pick always commits to a move.
        return switch (pick) {
            case LASH -> startLash(level);
            case GRAB -> startGrab(tentacle, false);
            case INK -> startInk(level);
            case MAELSTROM -> startMaelstrom(level);
            case RAM_WINDUP -> startRam(level);
            case SPOUT -> startSpout();
            case FLOOR -> startFloor(level, target);
            case PULSE -> startPulse(level);
            default -> false;
        };
    }

    /**
     * Keeps the two lists index-aligned, which the weighted roll depends on.
     */
    private static void add(List<KrakenEntity.Action> options, List<Integer> weights, KrakenEntity.Action state, int weight) {
        options.add(state);
        weights.add(weight);
    }

    /**
     * Strike at the end of an ambush, tested in order: a grab (30% chance, 50% in phase two), then
     * a lash, then a bite.
     */
    private void ambushStrike(ServerLevel level, LivingEntity target, double dist) {
        int tentacle = kraken.intactTentacle();
        if (tentacle >= 0 && dist < 13 && (phaseTwo() ? chance(0.5f) : chance(0.3f))) {
            startGrab(tentacle, false);
        } else if (tentacle >= 0 && dist < 11) {
            startLash(level);
        } else if (dist < 4.5) {
            enter(KrakenEntity.Action.BITE);
        } else {
            // Nothing was in range, so a zero cooldown lets the normal pick run on the next tick.
            attackCooldown = 0; // missed the window; choose again next tick
        }
    }

    // ------------------------------------------------------------------- attack: RISE

    private void tickRise(ServerLevel level, @Nullable LivingEntity target) {
        // Rises toward four blocks below the target's middle, or eight blocks straight up when
        // there is no target, while jetting.
        Vec3 aim = target != null ? middle(target).subtract(0, 4, 0) : kraken.position().add(0, 8, 0);
        kraken.steerTowards(inWater(level, aim), 0.38, 0.12);
        kraken.faceTowards(target != null ? middle(target) : aim, 5f);
        kraken.setJetting(true);
        if (stateTicks % 4 == 0) {
            level.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, kraken.getX(), kraken.getY() + 1, kraken.getZ(),
                    8, 1.2, 0.6, 1.2, 0.2);
        }
        // After RISE_LENGTH ticks the boss's position becomes the new home, so later idle drift
        // circles the spot it rose to.
        if (stateTicks >= RISE_LENGTH) {
            home = kraken.position();
            attackCooldown = 30;
            endAttack();
        }
    }

    // ------------------------------------------------------------------- attack: LASH

    private static final int RISE_LENGTH = 50;

    private boolean startLash(ServerLevel level) {
        // Two strikes need phase two and both limbs 3 and 4 intact. Otherwise there is one.
        lashes = phaseTwo() && !kraken.isSevered(3) && !kraken.isSevered(4) ? 2 : 1;
        enter(KrakenEntity.Action.LASH);
        sound(level, Kraken.AMBIENT.get(), 2.0f, 1.2f);
        return true;
    }

    // Tick boundaries for the lash timing; each hit is preceded by a sound cue.
    private static final int LASH_LOCK = 14; // direction is locked on this tick
    /**
     * Timeline: the boss aims until tick 14 and locks its direction, plays the cue at 17 and
     * strikes at 20. A second strike cues at 27 and lands at 30. A single lash ends at 34, a
     * double at 42.
     */
    private static final int LASH_HIT = 20;
    private static final int LASH_HIT_2 = 30;
    private static final int LASH_LENGTH = 34;
    /**
     * Reach in blocks from the beak, used for both the particle trail and the hit capsule.
     */
    private static final double LASH_RANGE = 10.0;

    private void tickLash(ServerLevel level, @Nullable LivingEntity target) {
        int t = stateTicks;
        if (target != null && t < LASH_LOCK) {
            kraken.faceTowards(middle(target), 6f);
            // Hold position about six blocks from the target, on the boss's side.
            Vec3 away = kraken.position().subtract(target.position()).normalize();
            // Steering to a point six blocks from the target, on the boss's side, keeps the target
            // inside LASH_RANGE.
            kraken.steerTowards(inWater(level, target.position().add(away.scale(6.0))), 0.14, 0.1);
        } else {
            brake(0.85);
        }
        // The direction is the facing on the lock tick, and both strikes use it even if the target
        // moves. A target that steps aside after the cue can avoid the hit.
        if (t == LASH_LOCK) lockDir = kraken.facing();
        if (t == LASH_LOCK + 3 || (lashes > 1 && t == LASH_HIT_2 - 3)) {
            sound(level, Kraken.LASH.get(), 3f, 0.85f);
        }
        if (t == LASH_HIT || (lashes > 1 && t == LASH_HIT_2)) {
            // Emptying the hit set lets the second strike hit entities the first one already hit.
            if (t == LASH_HIT_2) hitThisMove.clear();
            whip(level, lockDir);
        }
        if (t >= (lashes > 1 ? LASH_LENGTH + 8 : LASH_LENGTH)) endAttack();
    }

    /** One sweep along a fixed direction: a capsule test from the beak, so it works in any
     *  facing and against a target that has moved since the lock. */
    private void whip(ServerLevel level, Vec3 dir) {
        Vec3 from = kraken.beak();
        // One bubble burst per block, from 1 to 10 blocks along the strike.
        for (int i = 1; i <= (int) LASH_RANGE; i++) {
            Vec3 p = from.add(dir.scale(i));
            level.sendParticles(ParticleTypes.BUBBLE, p.x, p.y, p.z, 4, 0.3, 0.3, 0.3, 0.05);
        }
        // This box is only a rough first filter: the segment's bounds grown by 2 blocks.
        AABB box = new AABB(from, from.add(dir.scale(LASH_RANGE))).inflate(2.0);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, KrakenFightGoal::affected)) {
            Vec3 c = middle(e);
            // Projects the entity's middle onto the strike line and clamps it to the segment,
            // giving the nearest point. The entity is hit if it lies within 1.6 blocks plus half
            // its width of that point. Example: a 0.6-wide player 1.8 blocks off the line is hit,
            // since the limit is 1.9.
            double along = Mth.clamp(c.subtract(from).dot(dir), 0.0, LASH_RANGE);
            if (c.distanceTo(from.add(dir.scale(along))) > 1.6 + e.getBbWidth() / 2f) continue;
            // Set.add returns false for an id already present, so the same entity is not hit twice
            // in one strike.
            if (!hitThisMove.add(e.getId())) continue;
            if (hurt(level, e, phaseTwo() ? 12f : 10f)) {
                // Knockback along the lash at 1.3 with a small lift, applied only when damage
                // landed.
                push(e, dir.scale(1.3).add(0, 0.35, 0));
            }
        }
    }

    // ------------------------------------------------------------------- attack: GRAB

    // Tick boundaries for the grab timing; phase two shortens the hold.
    private static final int GRAB_WINDUP = 14; // tentacle raises and aims
    /**
     * Timeline: windup to tick 13, then the shot from tick 14 reaches full extension over 7 ticks,
     * by tick 20. After that comes a HOLD of up to 44 ticks (34 in phase two), or a 14-tick
     * RETRACT.
     */
    private static final int GRAB_SHOT = 7;    // ticks on the reach
    private static final int HOLD_LENGTH = 44;
    private static final int RETRACT_LENGTH = 14;
    private static final double GRAB_RANGE = 13.0;

    private boolean startGrab(int tentacle, boolean second) {
        grabLimb = tentacle;
        secondGrab = second;
        enter(KrakenEntity.Action.GRAB);
        // The retry grab skips most of the windup. stateTicks is set to 8 after enter() zeroed it,
        // and the next tick increments it before the handler runs. The retry therefore resumes at
        // 9, five ticks before the shot and past the tick-8 sound cue.
        stateTicks = second ? GRAB_WINDUP - 6 : 0;
        return true;
    }

    private void tickGrab(ServerLevel level, @Nullable LivingEntity target) {
        int t = stateTicks;
        // Windup: the boss slows and turns toward the target, and nothing can be caught yet.
        if (t < GRAB_WINDUP) {
            // Tentacle rises and winds up, the player's readable telegraph.
            brake(0.85);
            if (target != null) kraken.faceTowards(middle(target), 7f);
            if (t == GRAB_WINDUP - 6) sound(level, Kraken.AMBIENT.get(), 2.5f, 0.8f);
            return;
        }
        // The aim point leads the target by four ticks of its current velocity.
        if (t == GRAB_WINDUP) {
            // Lock the shot: toward where the target is, with a touch of lead.
            Vec3 aim = target != null
                    ? middle(target).add(target.getDeltaMovement().scale(4))
                    : kraken.position().add(kraken.facing().scale(8));
            // The direction is measured from the arm's base, not the body centre, so the shot
            // lines up with the tentacle. lookAlong returns it with pitch capped at 60 degrees.
            lockDir = lookAlong(aim.subtract(limbBase(grabLimb)));
            grabReach = 0;
            // The shot runs two blocks past the aim point, capped at GRAB_RANGE. Example: an aim
            // point 7 blocks from the base gives a 9-block shot, growing 9/7 ≈ 1.29 blocks per
            // tick.
            grabStartReach = Math.min(GRAB_RANGE, aim.distanceTo(limbBase(grabLimb)) + 2);
            sound(level, Kraken.LASH.get(), 3f, 1.1f);
        }
        // Reapplied every tick so the boss keeps pointing down the shot while it extends.
        lookAlong(lockDir);
        brake(0.6);
        double before = grabReach;
        // Each tick adds one seventh of the full reach, capped at the full reach, so the shot
        // always takes GRAB_SHOT ticks whatever its length.
        grabReach = Math.min(grabStartReach, grabReach + grabStartReach / GRAB_SHOT);
        setReach(grabReach);

        // Test the whole segment covered this tick, not just the tip.
        Vec3 base = limbBase(grabLimb);
        // Testing from the previous extension to the current one covers everything gained this
        // tick, so a long step cannot jump over a thin target.
        Vec3 from = base.add(lockDir.scale(before));
        Vec3 to = base.add(lockDir.scale(grabReach));
        AABB path = new AABB(from, to).inflate(1.0);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, path, KrakenFightGoal::affected)) {
            // An entity is caught if the segment crosses its box grown by 0.6, or ends inside that
            // box.
            if (e.getBoundingBox().inflate(0.6).clip(from, to).isEmpty()
                    && !e.getBoundingBox().inflate(0.6).contains(to)) continue;
            // The first entity found is caught; a grab holds only one victim.
            held = e;
            // A victim riding a boat or mount is pulled off before being pinned.
            e.stopRiding();
            // The hold's starting reach is the victim's real distance from the arm base, at least
            // 2.5 blocks, so reeling in starts from where the catch happened.
            grabStartReach = Math.max(2.5, middle(e).distanceTo(base));
            grabReach = grabStartReach;
            setReach(grabReach);
            sound(level, Kraken.GRAB.get(), 3f, 0.9f);
            hurt(level, e, 3f);
            // Each hold counts its own escape hits, whatever a hold ended otherwise left behind.
            kraken.escapeHits = 0;
            enter(KrakenEntity.Action.HOLD);
            return;
        }
        if (grabReach >= grabStartReach) {
            // Full reach without a catch.
            int other = grabLimb == 3 ? 4 : 3;
            // A full-length miss in phase two tries once more with whichever of limbs 3 and 4 was
            // not used, if that limb is intact and a target remains. Otherwise the arm pulls back.
            if (phaseTwo() && !secondGrab && !kraken.isSevered(other) && target != null) {
                // The missed arm is reset before startGrab switches grabLimb to the other one.
                setReach(0);
                kraken.setGrab(-1, 1f);
                startGrab(other, true);
            } else {
                enter(KrakenEntity.Action.RETRACT);
            }
        }
    }

    private void setReach(double blocks) {
        // Converts blocks to model units at 16 per block, then divides by the rig's tentacle
        // length to get a stretch factor. The factor never goes below 1, so a short reach leaves
        // the arm at rest length instead of shrinking it.
        float scale = (float) Math.max(1.0, blocks * 16.0 / ArmRig.TENTACLE_LENGTH);
        kraken.setGrab(grabLimb, scale);
    }

    private void tickHold(ServerLevel level) {
        LivingEntity victim = held;
        // 34 ticks in phase two, 44 otherwise.
        int length = phaseTwo() ? HOLD_LENGTH - 10 : HOLD_LENGTH;
        // If the victim dies, or turns into something affected() rejects, the hold ends without a
        // throw and the arm retracts.
        if (victim == null || !victim.isAlive() || !affected(victim)) {
            release(level, false);
            enter(KrakenEntity.Action.RETRACT);
            return;
        }
        // Two escape hits break the grip.
        if (kraken.escapeHits >= 2) {
            // The entity counts escapeHits. Two of them reset the count, throw the victim clear
            // and send the boss into FLINCH.
            kraken.escapeHits = 0;
            release(level, true);
            sound(level, Kraken.HURT.get(), 3f, 1.1f);
            enter(KrakenEntity.Action.FLINCH);
            return;
        }
        lookAlong(lockDir);
        // Halves the boss's velocity every tick, and sinks it slightly when the victim is in
        // water.
        kraken.setDeltaMovement(kraken.getDeltaMovement().scale(0.5).add(0, victim.isInWater() ? -0.04 : 0, 0));

        // Reel the victim in toward the beak over the hold, keeping it at the tentacle's tip.
        double reach = Mth.lerp(Math.min(1.0, (double) stateTicks / length), grabStartReach, 2.2);
        // Reach shrinks linearly from the catch distance to 2.2 blocks over the hold. Example:
        // caught at 10 blocks in phase one, the reach is 6.1 after 22 of 44 ticks.
        setReach(reach);
        // The tip is lowered by half the victim's height, so the victim's middle rather than its
        // feet sits on the tentacle line.
        Vec3 club = limbBase(grabLimb).add(lockDir.scale(reach)).subtract(0, victim.getBbHeight() * 0.5, 0);
        if (victim instanceof ServerPlayer player) {
            // Players are moved through their connection's teleport so their client takes the new
            // position. Other entities are simply placed.
            player.connection.teleport(club.x, club.y, club.z, player.getYRot(), player.getXRot());
            // Takes 3 extra air per tick, never below -15.
            player.setAirSupply(Math.max(-15, player.getAirSupply() - 3));
        } else {
            victim.setPos(club.x, club.y, club.z);
        }
        // Zero velocity and cleared fall distance keep movement and falling from building up while
        // pinned.
        victim.setDeltaMovement(Vec3.ZERO);
        victim.resetFallDistance();

        // 2 damage every 10 ticks while held.
        if (stateTicks % 10 == 0) hurt(level, victim, 2f);
        // On the last tick the victim takes 18 damage (20 in phase two) and is thrown. BITE is
        // entered with its clock preset to BITE_HIT, so it resumes after its own lunge.
        if (stateTicks >= length) {
            // Crush, throw the victim clear, then follow with the bite.
            sound(level, Kraken.BITE.get(), 3f, 0.8f);
            hurt(level, victim, phaseTwo() ? 20f : 18f);
            release(level, true);
            kraken.escapeHits = 0;
            enter(KrakenEntity.Action.BITE);
            stateTicks = BITE_HIT;
        }
    }

    private void tickRetract() {
        brake(0.8);
        // Shrinks from grabReach to zero over 14 ticks. grabReach itself is not updated, so the
        // start of the interpolation stays fixed.
        double reach = Mth.lerp(stateTicks / (double) RETRACT_LENGTH, grabReach, 0);
        setReach(reach);
        if (stateTicks >= RETRACT_LENGTH) endAttack();
    }

    // ------------------------------------------------------------------- attack: BITE

    private static final int BITE_LENGTH = 18;
    /**
     * The hit check runs on ticks 8 and 9, and the hit set keeps it to one hit per victim.
     */
    private static final int BITE_HIT = 9;

    private void tickBite(ServerLevel level, @Nullable LivingEntity target) {
        int t = stateTicks;
        // The boss turns fast for five ticks, then on tick 6 lunges at 0.55 along its facing.
        if (t < 6 && target != null) kraken.faceTowards(middle(target), 10f);
        if (t == 6) {
            kraken.setDeltaMovement(kraken.facing().scale(0.55));
            sound(level, Kraken.BITE.get(), 2.5f, 0.7f);
        }
        if (t == BITE_HIT - 1 || t == BITE_HIT) {
            // The hit zone is a cube 5.2 blocks wide, centred 0.8 blocks ahead of the beak.
            Vec3 beak = kraken.beak().add(kraken.facing().scale(0.8));
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(beak, beak).inflate(2.6), KrakenFightGoal::affected)) {
                if (!hitThisMove.add(e.getId())) continue;
                if (hurt(level, e, phaseTwo() ? 14f : 12f)) {
                    push(e, kraken.facing().scale(0.8).add(0, 0.2, 0));
                }
            }
        }
        // Drag after the lunge, so the bite ends near where it landed.
        if (t > 6) brake(0.85);
        if (t >= BITE_LENGTH) endAttack();
    }

    // ------------------------------------------------------------------- attack: INK

    private static final int INK_LENGTH = 22;

    private boolean startInk(ServerLevel level) {
        enter(KrakenEntity.Action.INK);
        // Cooldown is 320 ticks, or 220 in phase two, starting at launch.
        inkCooldown = phaseTwo() ? 220 : 320;
        InkCloud.spawn(level, kraken.beak(), phaseTwo() ? 6.5f : 5.0f, 170, true, kraken);
        level.sendParticles(Kraken.INK.get(), kraken.beak().x, kraken.beak().y, kraken.beak().z, 40, 1.5, 1.5, 1.5, 0.05);
        sound(level, Kraken.SQUIRT.get(), 3f, 0.7f);
        sound(level, Kraken.JET.get(), 2.5f, 0.8f);
        // Jet backward out of the cloud.
        kraken.setDeltaMovement(kraken.facing().scale(-1.05).add(0, 0.1, 0));
        // The boss jets backward away from where the cloud was spawned at the beak.
        kraken.setJetting(true);
        return true;
    }

    private void tickInk(ServerLevel level, @Nullable LivingEntity target) {
        brake(0.9);
        if (target != null) kraken.faceTowards(middle(target), 3f);
        if (stateTicks >= INK_LENGTH) {
            // endAttack runs first. It does not touch the ambush fields set below, so they survive
            // it.
            endAttack();
            // Set up an ambush from a point beside the target.
            if (target != null) {
                Vec3 to = kraken.position().subtract(target.position());
                // Takes the horizontal perpendicular to the target-to-boss line, 7 blocks to a
                // random side. Example: with the boss due east of the target, the flank point is 7
                // blocks north or south of the target.
                Vec3 side = new Vec3(-to.z, 0, to.x).normalize().scale(chance(0.5f) ? 7.0 : -7.0);
                // Three blocks lower for a target out of water, matching how the boss stalks dry
                // targets from below.
                flank = target.position().add(side).add(0, target.isInWater() ? 0 : -3, 0);
                ambush = AMBUSH_TICKS;
            }
        }
    }

    /**
     * Length of the ambush run in stalk(). The strike fires on the tick the count reaches zero.
     */
    private static final int AMBUSH_TICKS = 34;

    // ------------------------------------------------------------------- attack: MAELSTROM

    private static final int MAELSTROM_WINDUP = 20;
    /**
     * Timeline: 20-tick windup, pull and swirl from tick 20 to 79, snap at 80, end at 100.
     */
    private static final int MAELSTROM_SNAP = 80;
    private static final int MAELSTROM_LENGTH = 100;

    private boolean startMaelstrom(ServerLevel level) {
        enter(KrakenEntity.Action.MAELSTROM);
        // Cooldown is 380 ticks, or 280 in phase two, starting at launch.
        maelstromCooldown = phaseTwo() ? 280 : 380;
        sound(level, Kraken.AMBIENT.get(), 3f, 0.6f);
        return true;
    }

    private void tickMaelstrom(ServerLevel level) {
        int t = stateTicks;
        brake(0.75);
        Vec3 c = centre();
        if (t == MAELSTROM_WINDUP - 6) sound(level, Kraken.WHIRL.get(), 4f, 0.6f);
        if (t >= MAELSTROM_WINDUP && t < MAELSTROM_SNAP) {
            if ((t - MAELSTROM_WINDUP) % 20 == 0) {
                sound(level, Kraken.WHIRL.get(), 4f, 0.7f + (t - MAELSTROM_WINDUP) / 200f);
            }
            double pull = phaseTwo() ? 0.034 : 0.026;
            double swirl = phaseTwo() ? 0.024 : 0.018;
            for (Entity e : level.getEntities(kraken, new AABB(c, c).inflate(16), x ->
                    affected(x) && (x instanceof LivingEntity || x instanceof AbstractBoat))) {
                // Only entities in water, or boats, are moved. Those closer than 1.5 blocks or
                // farther than 16 are skipped.
                if (!e.isInWater() && !(e instanceof AbstractBoat)) continue;
                Vec3 to = c.subtract(middle(e));
                double d = to.length();
                if (d > 16 || d < 1.5) continue;
                Vec3 in = to.normalize();
                // The inward direction turned a quarter turn in the horizontal plane, so every
                // entity circles the same way.
                Vec3 around = new Vec3(-in.z, 0, in.x);
                // Force fades with distance but stays above zero inside 16 blocks: 0.8 at 4
                // blocks, 0.2 at 16. Example in phase one: at 10 blocks each tick adds 0.013
                // inward and 0.009 sideways.
                double falloff = 1.0 - d / 20.0;
                // Adds to the entity's current velocity instead of replacing it, so the effect
                // builds over the 60 pull ticks.
                push(e, e.getDeltaMovement().add(in.scale(pull * falloff)).add(around.scale(swirl * falloff)));
            }
            // The swirl made visible.
            for (int i = 0; i < 6; i++) {
                // Six particle arms, 60 degrees apart, turn 0.35 radians per tick while their
                // radius cycles from 3 to 15 blocks.
                double a = t * 0.35 + i * Math.PI / 3;
                double r = 3 + ((t * 0.7 + i * 2.3) % 12);
                double x = c.x + Math.cos(a) * r;
                double z = c.z + Math.sin(a) * r;
                double y = c.y + Math.sin(a * 0.5) * 1.5;
                level.sendParticles(ParticleTypes.BUBBLE, x, y, z, 0, -Math.sin(a) * 0.8 - Math.cos(a) * 0.4, 0, Math.cos(a) * 0.8 - Math.sin(a) * 0.4, 0.5);
                level.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, x, y, z, 1, 0.1, 0.1, 0.1, 0.0);
            }
        }
        if (t == MAELSTROM_SNAP - 3) sound(level, Kraken.BITE.get(), 3f, 0.6f);
        if (t == MAELSTROM_SNAP) {
            sound(level, Kraken.SLAM.get(), 3.5f, 0.9f);
            level.sendParticles(ParticleTypes.BUBBLE, c.x, c.y, c.z, 80, 2.5, 2, 2.5, 0.3);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(c, c).inflate(5.5), KrakenFightGoal::affected)) {
                // A true sphere test of 5.5 blocks inside the cube query.
                if (middle(e).distanceTo(c) > 5.5) continue;
                // 14 damage (16 in phase two) and an outward shove of 1.4, applied only when
                // damage landed.
                if (hurt(level, e, phaseTwo() ? 16f : 14f)) {
                    push(e, middle(e).subtract(c).normalize().scale(1.4).add(0, 0.3, 0));
                }
            }
        }
        if (t >= MAELSTROM_LENGTH) endAttack();
    }

    // ------------------------------------------------------------------- attack: RAM

    private static final int RAM_WINDUP = 18;
    /**
     * From tick 30 the ram moves at half speed until its 40-tick limit.
     */
    private static final int RAM_MAX = 30;

    private boolean startRam(ServerLevel level) {
        enter(KrakenEntity.Action.RAM_WINDUP);
        sound(level, Kraken.AMBIENT.get(), 2.5f, 1.0f);
        return true;
    }

    private void tickRamWindup(ServerLevel level, @Nullable LivingEntity target) {
        int t = stateTicks;
        if (target != null) kraken.faceTowards(middle(target), 6f);
        // Slows the boss and adds a small backward drift each tick, a visible draw-back before the
        // charge.
        kraken.setDeltaMovement(kraken.getDeltaMovement().scale(0.8).add(kraken.facing().scale(-0.02)));
        if (t % 3 == 0) {
            // Bubbles every third tick from a model-space point behind the body.
            Vec3 tail = kraken.modelToWorld(0, 22, 60);
            level.sendParticles(ParticleTypes.BUBBLE, tail.x, tail.y, tail.z, 6, 0.6, 0.6, 0.6, 0.05);
        }
        // The heading is locked two ticks before the charge, measured from the body centre and
        // leading the target by six ticks of its velocity.
        if (t == RAM_WINDUP - 2 && target != null) {
            lockDir = lookAlong(middle(target).add(target.getDeltaMovement().scale(6)).subtract(centre()));
        }
        if (t >= RAM_WINDUP) {
            sound(level, Kraken.JET.get(), 4f, 0.6f);
            kraken.setJetting(true);
            enter(KrakenEntity.Action.RAM);
        }
    }

    private void tickRam(ServerLevel level, @Nullable LivingEntity target) {
        int t = stateTicks;
        if (target != null && t < 10) {
            // Steer slightly toward the target during the first ticks, then hold the line.
            Vec3 want = middle(target).subtract(centre()).normalize();
            // For the first nine ticks the heading moves 8% of the way toward the target each tick
            // and is renormalised. After that it stays fixed.
            lockDir = lockDir.add(want.subtract(lockDir).scale(0.08)).normalize();
        }
        lookAlong(lockDir);
        double speed = phaseTwo() ? 1.0 : 0.85;
        // Velocity is set, not added, so the charge holds a constant speed whatever the drag.
        kraken.setDeltaMovement(lockDir.scale(t < RAM_MAX ? speed : speed * 0.5));

        // Body contact is the attack.
        AABB body = kraken.getBoundingBox().inflate(0.8).expandTowards(lockDir.scale(2));
        // Hit zone: the body box grown by 0.8 and stretched two blocks ahead along the heading.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, body, KrakenFightGoal::affected)) {
            if (!hitThisMove.add(e.getId())) continue;
            if (hurt(level, e, phaseTwo() ? 15f : 13f)) {
                push(e, lockDir.scale(1.6).add(0, 0.4, 0));
            }
            // The impact sound plays for each newly touched entity, whether or not damage landed.
            sound(level, Kraken.SLAM.get(), 2f, 1.2f);
        }
        // Crashing into terrain leaves the boss dazed.
        boolean crashed = t > 3 && (kraken.horizontalCollision
                || (kraken.verticalCollision && lockDir.y < -0.3));
        // Collisions count only after tick 3. Hitting a floor counts only when diving steeper than
        // -0.3 in y.
        if (crashed) {
            sound(level, Kraken.SLAM.get(), 4f, 0.6f);
            BlockPos at = BlockPos.containing(kraken.beak().add(lockDir));
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                    level.getBlockState(at)), at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 40, 1, 1, 1, 0.2);
            kraken.setDeltaMovement(lockDir.scale(-0.3));
            kraken.setJetting(false);
            // The crash daze lasts a fixed 50 ticks and never regrows limbs.
            staggerLength = DAZED_LENGTH;
            regrowOnRecover = false;
            enter(KrakenEntity.Action.DAZED);
            return;
        }
        // Ends at tick 40, or on the first tick after tick 8 once anything has been hit.
        if (t >= 40 || (!hitThisMove.isEmpty() && t > 8)) endAttack();
    }

    private static final int DAZED_LENGTH = 50;

    // ------------------------------------------------------------------- attack: SPOUT

    private static final int BOLT_GAP = 7;

    private boolean startSpout() {
        // 3 bolts, or 5 in phase two.
        bolts = phaseTwo() ? 5 : 3;
        enter(KrakenEntity.Action.SPOUT);
        return true;
    }

    private void tickSpout(ServerLevel level, @Nullable LivingEntity target) {
        int t = stateTicks;
        brake(0.85);
        if (target == null) {
            endAttack();
            return;
        }
        kraken.faceTowards(middle(target), 6f);
        // Fires on ticks 10, 17, 24 and so on, one every BOLT_GAP ticks until none remain.
        if (t >= 10 && (t - 10) % BOLT_GAP == 0 && bolts > 0) {
            bolts--;
            Vec3 from = kraken.modelToWorld(0, 10, -10);
            double speed = 0.9;
            // Leads the target by its velocity times the flight time at an assumed 0.9 blocks per
            // tick. Example: a target 18 blocks away gets 20 ticks of lead.
            Vec3 aim = middle(target).add(target.getDeltaMovement().scale(from.distanceTo(middle(target)) / speed));
            if (!target.isInWater()) {
                // Aim a little higher for targets out of the water, more with distance.
                Vec3 up = aim.add(0, from.distanceTo(aim) * 0.06, 0);
                // Lifts the aim by 6% of the distance for a target out of water, for example 1.2
                // blocks at 20 blocks.
                aim = up;
            }
            // The bolt flies at 0.95, a little faster than the 0.9 used for the lead.
            WaterBolt.shoot(level, kraken, from, aim.subtract(from).normalize().scale(0.95), phaseTwo() ? 8f : 7f);
            sound(level, Kraken.SPOUT.get(), 2.5f, 0.8f + kraken.getRandom().nextFloat() * 0.2f);
        }
        // Ends six ticks after the last bolt: past tick 37 in phase one, past 51 in phase two.
        if (bolts <= 0 && t > 10 + (phaseTwo() ? 5 : 3) * BOLT_GAP + 6) endAttack();
    }

    // ------------------------------------------------------------------- attack: SURFACE

    private static final int SURFACE_LENGTH = 76;

    private boolean startSurface(ServerLevel level, LivingEntity target) {
        List<Vec3> spots = new ArrayList<>();
        int count = phaseTwo() ? 4 : 3;
        double offset = kraken.getRandom().nextDouble() * Math.PI * 2;
        // Tries up to three rings of count angles each, keeping the first count spots that work.
        // The rings have radius 2.5, 4.0 and 5.5 blocks (i / count is integer division), and rings
        // after the first are turned by 0.4 radians.
        for (int i = 0; i < count * 3 && spots.size() < count; i++) {
            double a = offset + i * Math.PI * 2 / count + (i >= count ? 0.4 : 0);
            double r = 2.5 + (i / count) * 1.5;
            Vec3 spot = KrakenTentacle.surfaceSpot(level, target.getX() + Math.cos(a) * r, target.getZ() + Math.sin(a) * r, target.getY());
            if (spot != null) spots.add(spot);
        }
        if (spots.isEmpty()) {
            // No spot for a tentacle; fall back to the water bolts.
            surfaceCooldown = 60;
            // With no usable spot it fires water bolts instead, and the short 60-tick surface
            // cooldown allows another try soon.
            return startSpout();
        }
        for (int i = 0; i < spots.size(); i++) {
            // Tentacles rise 8 ticks after the start and then one every 7 ticks.
            pending.add(new PendingTentacle(kraken.tickCount + 8 + i * 7, spots.get(i), target.position()));
        }
        // Kept in case the target is lost partway through the move.
        waterTarget = target.position();
        surfaceCooldown = phaseTwo() ? 120 : 170;
        enter(KrakenEntity.Action.SURFACE);
        sound(level, Kraken.RUMBLE.get(), 4f, 0.8f);
        return true;
    }

    private void tickSurface(ServerLevel level, @Nullable LivingEntity target) {
        // Stay just below the surface, a few blocks from the target.
        Vec3 under = target != null ? target.position() : waterTarget;
        // Aims 3.2 blocks under the surface above the boss, five blocks from the target on the
        // boss's side.
        Vec3 aim = inWater(level, new Vec3(under.x, surfaceAbove(level, kraken.position()) - 3.2, under.z)
                .add(kraken.position().subtract(under).normalize().scale(5.0)));
        kraken.steerTowards(aim, 0.15, 0.08);
        if (target != null) kraken.faceTowards(middle(target), 4f);
        if (stateTicks >= SURFACE_LENGTH) endAttack();
    }

    // ------------------------------------------------------------------- attack: FLOOR

    private static final int FLOOR_LENGTH = 80;

    private boolean startFloor(ServerLevel level, LivingEntity target) {
        // All floor tentacles rise from the floor height under the target.
        double floor = floorBelow(level, target.position());
        double offset = kraken.getRandom().nextDouble() * Math.PI * 2;
        // Three tentacles around the target at 3 blocks, 120 degrees apart, firing at ticks 6, 11
        // and 16.
        for (int i = 0; i < 3; i++) {
            double a = offset + i * Math.PI * 2 / 3;
            Vec3 base = new Vec3(target.getX() + Math.cos(a) * 3.0, floor, target.getZ() + Math.sin(a) * 3.0);
            pending.add(new PendingTentacle(kraken.tickCount + 6 + i * 5, base, target.position()));
        }
        // A fourth rises right under the target at tick 26, aimed one facing length past it.
        pending.add(new PendingTentacle(kraken.tickCount + 26, new Vec3(target.getX(), floor, target.getZ()),
                target.position().add(kraken.facing())));
        // Cooldown is a flat 300 ticks in both phases.
        floorCooldown = 300;
        enter(KrakenEntity.Action.FLOOR);
        sound(level, Kraken.RUMBLE.get(), 4f, 0.65f);
        return true;
    }

    private void tickFloor(ServerLevel level, @Nullable LivingEntity target) {
        brake(0.85);
        if (target != null) {
            kraken.faceTowards(middle(target), 4f);
        }
        if (stateTicks >= FLOOR_LENGTH) endAttack();
    }

    private void tickPendingTentacles(ServerLevel level) {
        // Damage is read when a tentacle fires, so one queued before the phase change hits with
        // phase-two damage if it fires afterward.
        float damage = phaseTwo() ? 14f : 12f;
        pending.removeIf(p -> {
            if (kraken.tickCount < p.tick()) return false;
            // Re-aim at the target's current position if it is still near the spawn point.
            LivingEntity target = kraken.getTarget();
            // Re-aims at the target's current position if it is within 8 blocks of the base
            // (distance squared 64). Otherwise it uses the stored aim.
            Vec3 towards = target != null && target.distanceToSqr(p.base()) < 64.0 ? target.position() : p.towards();
            // Returning true drops the entry from the queue, so each tentacle spawns once.
            KrakenTentacle.spawn(level, kraken, p.base(), towards, damage, false);
            return true;
        });
    }

    // ------------------------------------------------------------------- attack: PULSE

    private static final int PULSE_BOOM = 32;
    /**
     * Timeline: charge particles on ticks 1 to 31, the blast at 32, the end at 52.
     */
    private static final int PULSE_LENGTH = 52;

    private boolean startPulse(ServerLevel level) {
        enter(KrakenEntity.Action.PULSE);
        // Cooldown is a flat 360 ticks in both phases.
        pulseCooldown = 360;
        sound(level, Kraken.PULSE.get(), 3f, 0.5f);
        return true;
    }

    private void tickPulse(ServerLevel level) {
        int t = stateTicks;
        brake(0.8);
        Vec3 c = centre();
        if (t < PULSE_BOOM) {
            // Charge: glimmer in from everywhere.
            for (int i = 0; i < 3; i++) {
                // Three Gaussian values, normalised, give a direction spread evenly over a sphere,
                // placed 6 blocks out. With a count of 0, the offsets become the particle's
                // velocity, pointing back at the centre.
                Vec3 d = new Vec3(kraken.getRandom().nextGaussian(), kraken.getRandom().nextGaussian(),
                        kraken.getRandom().nextGaussian()).normalize().scale(6.0);
                level.sendParticles(Kraken.GLIMMER.get(), c.x + d.x, c.y + d.y, c.z + d.z, 0, -d.x, -d.y, -d.z, 0.04);
            }
        }
        if (t == PULSE_BOOM) {
            sound(level, Kraken.PULSE.get(), 5f, 0.7f);
            for (int i = 0; i < 48; i++) {
                double a = i * Math.PI * 2 / 48;
                // A flat ring of 48 particles, again using a count of 0 so the offsets act as
                // velocity.
                level.sendParticles(ParticleTypes.BUBBLE, c.x, c.y, c.z, 0, Math.cos(a), 0, Math.sin(a), 1.2);
                level.sendParticles(Kraken.GLIMMER.get(), c.x, c.y, c.z, 0, Math.cos(a), 0.1, Math.sin(a), 0.8);
            }
            // Only players are affected, and only within 20 blocks, measured to their eyes.
            for (Player p : level.getEntitiesOfClass(Player.class, new AABB(c, c).inflate(20), KrakenFightGoal::affected)) {
                // Line of sight: a block in the way protects the player.
                if (p.getEyePosition().distanceTo(c) > 20) continue;
                // Any block with a collision shape between the centre and the eyes gives cover;
                // fluids are ignored.
                HitResult cover = level.clip(new ClipContext(c, p.getEyePosition(),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, kraken));
                if (cover.getType() != HitResult.Type.MISS) continue;
                hurt(level, p, 4f);
                // Takes 160 air, not below -10, then applies Slowness II for 60 ticks.
                p.setAirSupply(Math.max(-10, p.getAirSupply() - 160));
                p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1));
                // Adds an outward push of 0.8 to the player's current motion.
                push(p, p.getDeltaMovement().add(middle(p).subtract(c).normalize().scale(0.8)));
            }
        }
        if (t >= PULSE_LENGTH) endAttack();
    }

    // ------------------------------------------------------------------- reactions

    private static final int FLINCH_LENGTH = 16;

    private void tickFlinch() {
        // One backward kick at 0.45 on the first handled tick, followed by drag.
        if (stateTicks == 1) kraken.setDeltaMovement(kraken.facing().scale(-0.45));
        brake(0.88);
        // Pull the grasping tentacle home even if the flinch preempted the hold's own retract.
        double reach = Mth.lerp(Math.min(1.0, stateTicks / 8.0), grabReach, 0);
        // The arm pulls in over 8 ticks, but only while this goal still reports a grab limb.
        if (grabLimb >= 0) setReach(reach);
        if (stateTicks >= FLINCH_LENGTH) endAttack();
    }

    private void startStagger(ServerLevel level, boolean regrow) {
        // Any held victim is thrown clear, and a pending ambush is cancelled.
        release(level, true);
        kraken.setJetting(false);
        ambush = 0;
        // 80..139 ticks in phase one, 60..99 in phase two.
        staggerLength = phaseTwo() ? 60 + kraken.getRandom().nextInt(40) : 80 + kraken.getRandom().nextInt(60);
        // RECOVER reads this on its tick 6 to decide whether to regrow severed limbs.
        regrowOnRecover = regrow;
        enter(KrakenEntity.Action.STAGGER);
        sound(level, Kraken.HURT.get(), 4f, 0.55f);
        Kraken.roar(level, kraken.getX(), kraken.getY(), kraken.getZ(), 3f, 0.85f);
        // Release air pockets above the body and cough ink.
        AirPocket.release(level, centre().add(0, 1.5, 0), 3);
        level.sendParticles(Kraken.INK.get(), centre().x, centre().y, centre().z, 30, 2, 1, 2, 0.03);
    }

    private void tickStagger(ServerLevel level) {
        // Wallow: sink, level out, cough ink.
        kraken.setDeltaMovement(kraken.getDeltaMovement()
                .multiply(0.85, 0.9, 0.85).add(0, kraken.isInWater() ? -0.008 : 0, 0));
        // Each tick motion is damped, with a slight sink in water, and pitch eases back toward
        // level by up to 2 degrees per tick.
        kraken.setXRot(Mth.approach(kraken.getXRot(), 0, 2));
        if (stateTicks % 10 == 0) {
            Vec3 c = centre();
            level.sendParticles(Kraken.INK.get(), c.x, c.y, c.z, 3, 1.5, 1.0, 1.5, 0.01);
        }
        // STAGGER and DAZED share this handler and differ only in staggerLength. Both lead into
        // RECOVER.
        if (stateTicks >= staggerLength) {
            enter(KrakenEntity.Action.RECOVER);
            sound(level, Kraken.AMBIENT.get(), 3f, 0.7f);
        }
    }

    private static final int RECOVER_LENGTH = 24;

    private void tickRecover(ServerLevel level) {
        brake(0.9);
        // Severed limbs grow back early in the recovery, if the stagger allows it.
        if (stateTicks == 6 && regrowOnRecover) kraken.regrowAll(level);
        if (stateTicks >= RECOVER_LENGTH) {
            // endAttack rolls a random delay and the next statement replaces it with a flat 20
            // ticks. Swapping the two calls would lose the fixed delay.
            endAttack();
            attackCooldown = 20;
        }
    }

    // ------------------------------------------------------------------- ROAR / BEACHED

    private static final int ROAR_LENGTH = 60;
    private static final int ROAR_PEAK = 30;

    private void tickRoar(ServerLevel level) {
        brake(0.8);
        int t = stateTicks;
        Vec3 c = centre();
        if (t == ROAR_PEAK) {
            // Phase two starts here, halfway through the roar, not on the tick the flag was read.
            kraken.enterPhaseTwo(level);
            Kraken.roar(level, c.x, c.y, c.z, 7f, 0.5f);
            sound(level, Kraken.PULSE.get(), 5f, 0.6f);
            for (int i = 0; i < 64; i++) {
                double a = i * Math.PI * 2 / 64;
                level.sendParticles(ParticleTypes.BUBBLE, c.x, c.y, c.z, 0, Math.cos(a), 0, Math.sin(a), 1.4);
            }
            // The shockwave shoves everything nearby away and drains players' air.
            for (Entity e : level.getEntities(kraken, new AABB(c, c).inflate(18), x ->
                    affected(x) && (x instanceof LivingEntity || x instanceof AbstractBoat))) {
                Vec3 away = middle(e).subtract(c);
                if (away.length() > 18) continue;
                // The push fades with distance: 1.6 at the centre, 0.8 at 12 blocks, 0.4 at 18,
                // plus 0.3 upward.
                push(e, away.normalize().scale(1.6 * (1.0 - away.length() / 24.0)).add(0, 0.3, 0));
                // Players also lose 100 air, not below 0.
                if (e instanceof Player p) p.setAirSupply(Math.max(0, p.getAirSupply() - 100));
            }
        }
        if (t >= ROAR_LENGTH) {
            // As in RECOVER, the flat 30 set after endAttack replaces its random delay.
            endAttack();
            attackCooldown = 30;
        }
    }

    /** Out of the water: hop toward the nearest water while drying out. */
    private void tickBeached(ServerLevel level) {
        // stateTicks is 1 on the first handled tick, so the search runs once on entry. It checks
        // every block in a 25 by 6 by 25 box and keeps the nearest water block's centre.
        if (stateTicks == 1) {
            // Find the nearest water within a few blocks.
            Vec3 best = null;
            BlockPos here = kraken.blockPosition();
            for (BlockPos p : BlockPos.betweenClosed(here.offset(-12, -3, -12), here.offset(12, 2, 12))) {
                if (!water(level, p)) continue;
                Vec3 v = Vec3.atCenterOf(p);
                if (best == null || v.distanceToSqr(kraken.position()) < best.distanceToSqr(kraken.position())) best = v;
            }
            // With no water in range, the destination is the boss's own position.
            waterTarget = best != null ? best : kraken.position();
        }
        // Flop: periodic hops toward the water.
        if (kraken.onGround() && stateTicks % 14 == 0) {
            // Only when on the ground and every 14 ticks: a hop of 0.45 horizontally toward the
            // water and 0.42 upward.
            Vec3 dir = waterTarget.subtract(kraken.position()).multiply(1, 0, 1).normalize();
            kraken.setDeltaMovement(dir.x * 0.45, 0.42, dir.z * 0.45);
            kraken.faceTowards(waterTarget, 30f);
            sound(level, Kraken.HURT.get(), 1.5f, 0.7f);
        }
        // Dry-out damage once a second.
        if (stateTicks % 20 == 0) kraken.hurtServer(level, kraken.damageSources().dryOut(), 2f);
        // Six wet ticks in a row end the state. Being in water resets dryTicks, so beaching needs
        // another 11 dry ticks to trigger again.
        if (wetTicks > 5) endAttack();
    }
}
