/*
 * Runs the boss fight as a state machine that advances one step per tick. tick() counts down the
 * shared cooldowns and resolves the target. It then acts on three request flags that CondorEntity
 * sets (dodgePending, phaseShiftPending, crashPending) and dispatches to the handler for the
 * current state. Every state change goes through enter(), which zeroes stateTicks and mirrors the
 * state onto the entity with setAction, so each handler times itself from the tick it was entered.
 * Attacks start only from circle() through chooseAttack() once attackCooldown has run out, and
 * nearly all of them finish through endAttack(), which rolls the next cooldown and returns to
 * circling. Each attack's fields are reset by the code that starts that attack.
 */
package dev.talvilor.condor;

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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Condor's fight logic. Between attacks it circles its target at altitude
 * and picks the next move from a weighted roll, shaped by the phase, line of
 * sight and the ground under the target.
 *
 * <ul>
 *   <li><b>Circle</b> — the neutral flight around a slowly drifting centre,
 *       flapping in bursts and now and then switching direction.</li>
 *   <li><b>Dive windup — dive — strike</b> — a telegraphed swoop at a locked
 *       point. In Phase Two a second dive may follow the pass.</li>
 *   <li><b>Snatch</b> (Phase Two) — a dive hit may grab a player and carry
 *       them upward, hurting them until they break free or are dropped.</li>
 *   <li><b>Rake</b> — a low pass along the target's line that scrapes and
 *       knocks aside everything under it; Phase Two comes back for a second pass.</li>
 *   <li><b>Gust</b> — it hovers over the target and blasts everything outward,
 *       deflecting projectiles.</li>
 *   <li><b>Bone drop</b> — it rises above the target's predicted position and drops bones.</li>
 *   <li><b>Updraft</b> — air columns under and around the target throw it up,
 *       followed by a dive.</li>
 *   <li><b>Call</b> (Phase Two) — it screeches up carrion fledglings.</li>
 *   <li><b>Screech</b> — the switch into Phase Two.</li>
 *   <li><b>Crash / stunned / takeoff</b> — enough wing hits bring it down,
 *       stunned, before it climbs back up.</li>
 *   <li><b>Landed</b> — when the target stays out of sight on the ground, it
 *       lands nearby and walks, pecks and buffets.</li>
 * </ul>
 */
final class CondorFightGoal extends Goal {
    // --- behaviour balancing ---
    private static final double RADIUS = 12.0;
    /**
     * Together with RADIUS, this is the orbit radius in blocks. circle() switches radius, altitude
     * and soar speed to the _P2 values together once phaseTwo() holds.
     */
    private static final double RADIUS_P2 = 10.0;
    private static final double ALTITUDE = 12.0;
    private static final double ALTITUDE_P2 = 10.0;
    private static final double SOAR_SPEED = 0.42;
    private static final double SOAR_SPEED_P2 = 0.50;
    /**
     * Windup length in ticks. The lock point follows the target only while stateTicks is at most
     * DIVE_LOCK, so the last eight windup ticks aim at a fixed spot.
     */
    private static final int DIVE_WINDUP = 24;
    private static final int DIVE_LOCK = 16;
    /** Hard ceiling for a dive pass; contact or ground impact normally ends it first. */
    private static final int DIVE_MAX = 70;
    private static final int STRIKE_LENGTH = 24;
    /**
     * RAKE_APPROACH_MAX caps the glide to the start point and RAKE_PASS_MAX caps the low pass
     * itself; stateTicks is zeroed between the two.
     */
    private static final int RAKE_APPROACH_MAX = 120;
    private static final int RAKE_PASS_MAX = 70;
    /**
     * GUST_MAX caps the flight to the hover point, GUST_HOVER caps the hovering after arrival, and
     * a gust fires every GUST_PULSE hovering ticks.
     */
    private static final int GUST_MAX = 130;
    private static final int GUST_HOVER = 80;
    private static final int GUST_PULSE = 12;
    private static final int BONE_MAX = 110;
    private static final int SNATCH_MAX = 50;
    /**
     * SCREECH_PEAK is the tick inside the SCREECH_LENGTH scream on which Phase Two begins and the
     * fledglings appear.
     */
    private static final int SCREECH_LENGTH = 44;
    private static final int SCREECH_PEAK = 22;
    private static final int CRASH_MAX = 100;
    private static final int TAKEOFF_LENGTH = 26;
    /**
     * A landing lasts a random LANDED_MIN to LANDED_MAX - 1 ticks, measured by stateTicks in
     * LANDED.
     */
    private static final int LANDED_MIN = 160;
    private static final int LANDED_MAX = 260;
    /**
     * Peck and buffet land their blow on the _HIT tick and return to LANDED on the _LENGTH tick.
     */
    private static final int PECK_LENGTH = 14;
    private static final int PECK_HIT = 8;
    private static final int BUFFET_LENGTH = 18;
    private static final int BUFFET_HIT = 10;
    /**
     * Timeline counted from entering the state: the columns form at UPDRAFT_RISE, warn for
     * UPDRAFT_WARN ticks and erupt for UPDRAFT_ERUPT ticks. With these values the eruption spans
     * stateTicks 64 to 75.
     */
    private static final int UPDRAFT_RISE = 30;
    private static final int UPDRAFT_WARN = 34;
    private static final int UPDRAFT_ERUPT = 12;
    /**
     * CALL_SPAWN is the tick of a call on which fledglings are created. MAX_FLEDGLINGS is the head
     * count a call tops up to.
     */
    private static final int CALL_LENGTH = 44;
    private static final int CALL_SPAWN = 22;
    private static final int MAX_FLEDGLINGS = 4;

    private final CondorEntity condor;

    /**
     * Changed only inside enter(), which also calls setAction, so this field and the entity's
     * action stay in step.
     */
    private CondorEntity.Action state = CondorEntity.Action.NONE;
    /**
     * Ticks since the current state was entered. tick() increments it before dispatching, and some
     * handlers overwrite it to skip ahead or to restart a sub-phase.
     */
    private int stateTicks;

    // circling
    private int attackCooldown = 80;
    private int flapBurst;
    private int flapCooldown = 60;
    /**
     * Consecutive ticks without line of sight to a valid target; it keeps its last value while
     * there is no target.
     */
    private int noSightTicks;
    /**
     * Remaining ticks of raised altitude after a wall contact.
     */
    private int bumpTicks;
    /**
     * Orbit angle in radians, advanced each circling tick. It is never wrapped, since only its
     * sine and cosine are used.
     */
    private double angle;
    /**
     * Always +1 or -1; it changes only by negation.
     */
    private float circleDir = 1f;
    /**
     * The Condor's position on its first server tick; the orbit falls back to it when there is no
     * target.
     */
    @Nullable private Vec3 home;
    /** Slowly drifting centre point of the orbit — makes re-targets arc, not snap. */
    @Nullable private Vec3 centre;

    // dive / strike
    private Vec3 lockPoint = Vec3.ZERO;

    // rake
    private Vec3 rakeDir = Vec3.ZERO;
    /**
     * Start of the current rake line, 16 blocks before the target along rakeDir and 1.6 above its
     * feet. passing tells whether the approach to it has finished.
     */
    private Vec3 rakeStart = Vec3.ZERO;
    private boolean passing;

    // gust
    private boolean arrived;

    // stunned
    private int stunTicks;

    // landed / peck / buffet
    private int landedTime;
    /**
     * Set when a peck or buffet ends and counted down in tick().
     */
    private int peckCooldown;
    private int buffetCooldown;

    // bone drop
    private int bonesDropped;

    // rake
    private final Set<Integer> hitThisPass = new HashSet<>();

    // landing
    @Nullable private Vec3 landingSpot;

    // snatch
    @Nullable private LivingEntity carried;
    private double carryStartY;
    /** Ticks until the next fledgling call is allowed. */
    private int callCooldown = 240;
    /** Phase Two rake passes this attack (one pass, then back over the same line). */
    private int rakePasses;
    /** Second dive this attack — a strike won't chain a third. */
    private boolean secondDive;
    /** The screech started on the ground: lift off briefly before hovering. */
    private boolean screechFromGround;

    // updraft
    private final List<Vec3> columns = new ArrayList<>();

    /**
     * Claims MOVE, LOOK and JUMP, so other goals that need those flags don't run while this one is
     * active.
     */
    CondorFightGoal(CondorEntity condor) {
        this.condor = condor;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    /**
     * Wanted for as long as the Condor lives; a missing target is handled inside tick() by
     * circling home.
     */
    @Override
    public boolean canUse() {
        return condor.isAlive();
    }

    /**
     * Makes the selector run tick() on every game tick, which all the tick-count timings here rely
     * on.
     */
    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        // Only a ServerLevel runs the fight; the pattern also binds level for the handlers.
        if (!(condor.level() instanceof ServerLevel level)) {
            return;
        }
        // home is captured once, where the Condor stands on its first server tick.
        if (home == null) {
            home = condor.position();
        }
        // These count down in every state, so time spent attacking, stunned or landed counts
        // toward them.
        attackCooldown--;
        peckCooldown--;
        buffetCooldown--;
        callCooldown--;

        LivingEntity target = condor.getTarget();
        // A dead target, or a creative or spectator player, counts as no target for this tick
        // only; condor.getTarget() itself is left unchanged.
        if (!isValidTarget(target)) {
            target = null;
        }
        if (target != null) {
            noSightTicks = condor.getSensing().hasLineOfSight(target) ? 0 : noSightTicks + 1;
        }

        // Dodge requests only act while circling.
        if (condor.dodgePending) {
            // The flag is cleared even when it is ignored, so a request made during an attack is
            // dropped rather than queued.
            condor.dodgePending = false;
            if (state == CondorEntity.Action.NONE) {
                dodge();
            }
        }

        // Phase Two switch: drop whatever is going on and screech.
        if (condor.phaseShiftPending && state != CondorEntity.Action.SCREECH
                && state != CondorEntity.Action.SNATCH
                && state != CondorEntity.Action.CRASH && state != CondorEntity.Action.DYING) {
            // Cleared only when the switch can happen now. During SCREECH, SNATCH, CRASH or DYING
            // the flag stays set and is checked again every tick, so the switch fires on the first
            // tick after such a state.
            condor.phaseShiftPending = false;
            // Started on the ground: rise during the scream instead of staying put.
            screechFromGround = state.grounded() || condor.onGround();
            landingSpot = null;
            // A held entity is dropped with zero velocity, and the wing-hit count starts over
            // before the scream, along with any crash it had queued.
            releaseCarried();
            condor.resetWingHits();
            condor.crashPending = false;
            enter(CondorEntity.Action.SCREECH);
            sound(level, Condor.SCREECH.get(), 5.0f, 0.6f);
        } else if (condor.crashPending && state != CondorEntity.Action.CRASH && state != CondorEntity.Action.STUNNED) {
            condor.crashPending = false;
            startCrash(level);
        } else if (condor.getWingHits() >= condor.wingHitsToCrash()
                && (state == CondorEntity.Action.LANDED || state == CondorEntity.Action.PECK
                || state == CondorEntity.Action.BUFFET)) {
            // startStun leaves the wing hits in place; tickStunned resets them on recovery, and
            // STUNNED isn't in this list, so the check doesn't fire again.
            startStun(level); // don't make ground attacks a wing-hit free lunch
        }

        // Incremented before the handlers run. A state entered inside a handler is first handled
        // at stateTicks 1 on the next tick, while one entered by the checks above is handled at 1
        // on this same tick.
        stateTicks++;

        // States without a case, such as DYING, leave the goal idle.
        switch (state) {
            case NONE -> circle(level, target);
            case DIVE_WINDUP -> tickDiveWindup(level, target);
            case DIVE -> tickDive(level, target);
            case STRIKE -> tickStrike();
            case RAKE -> tickRake(level, target);
            case GUST -> tickGust(level, target);
            case BONE_DROP -> tickBoneDrop(level, target);
            case SNATCH -> tickSnatch(level);
            case SCREECH -> tickScreech(level);
            case CRASH -> tickCrash(level);
            case STUNNED -> tickStunned(level);
            case TAKEOFF -> tickTakeoff();
            case LANDED -> tickLanded(level, target);
            case PECK -> tickPeck(level, target);
            case BUFFET -> tickBuffet(level);
            case UPDRAFT -> tickUpdraft(level, target);
            case CALL -> tickCall(level, target);
            default -> {
            }
        }
    }

    // ------------------------------------------------------------------
    // Shared helpers
    // ------------------------------------------------------------------

    private boolean phaseTwo() {
        return condor.getPhase() >= 2;
    }

    private void enter(CondorEntity.Action next) {
        state = next;
        stateTicks = 0;
        condor.setAction(next);
        // Grounded states have flapping switched off here; airborne states keep whatever flapping
        // the caller sets.
        if (next.grounded()) {
            condor.setFlapping(false);
        } else {
            // Airborne states steer by motion, not by path navigation.
            condor.getNavigation().stop();
        }
    }

    /**
     * Static because it reads only the target; tick() uses it and so does a strike checking for a
     * second dive.
     */
    private static boolean isValidTarget(@Nullable LivingEntity target) {
        return target != null && target.isAlive()
                && !(target instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    private boolean chance(float p) {
        // nextFloat returns a value in [0, 1), so chance(0) never fires and chance(1) always does.
        return condor.getRandom().nextFloat() < p;
    }

    /** Screeches go through {@code Condor.cry}; other sounds play at the body. */
    private void sound(ServerLevel level, SoundEvent sound, float volume, float pitch) {
        if (sound == Condor.SCREECH.get()) {
            Condor.cry(level, condor.getX(), condor.getY(), condor.getZ(), volume, pitch);
        } else {
            // A null player argument leaves no player out of hearing the sound.
            level.playSound(null, condor.getX(), condor.getY(), condor.getZ(), sound, condor.getSoundSource(),
                    volume, pitch);
        }
    }

    /** Surface height under a point, ignoring leaves. */
    private double groundAt(ServerLevel level, double x, double z) {
        // The heightmap gives the y of the first free block above the top motion-blocking,
        // non-leaf block. An entity standing on the surface therefore has a y equal to this
        // result.
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
    }

    private Vec3 horizontal(Vec3 v) {
        Vec3 h = new Vec3(v.x, 0.0, v.z);
        // A vector shorter than 0.001 becomes +x, so callers always get a horizontal unit vector,
        // even from a Condor that isn't moving.
        return h.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : h.normalize();
    }

    private void endAttack() {
        // Next cooldown: 45 plus 0 to 34 ticks in phase one (45 to 79), and 28 plus 0 to 24 in
        // Phase Two (28 to 52).
        int base = phaseTwo() ? 28 : 45;
        attackCooldown = base + condor.getRandom().nextInt(phaseTwo() ? 25 : 35);
        // secondDive is cleared only here, which limits a strike chain to two dives per attack.
        secondDive = false;
        // Flapping is switched on for the tick of the change; circle() sets it again from its
        // burst logic on the next tick.
        condor.setFlapping(true);
        enter(CondorEntity.Action.NONE);
    }

    // ------------------------------------------------------------------
    // Circling & selection
    // ------------------------------------------------------------------

    private void circle(ServerLevel level, @Nullable LivingEntity target) {
        boolean p2 = phaseTwo();

        // The orbit centre drifts toward the target (or home), so re-targets
        // arc across the sky instead of snapping.
        Vec3 wanted = target != null ? target.position() : home;
        // wanted is never null, because home is set before any state runs. A step of 4% of the gap
        // per tick covers half the distance to a new target in about 17 ticks (0.96^17 ≈ 0.5).
        centre = centre == null ? wanted : centre.add(wanted.subtract(centre).scale(0.04));

        // A pending landing replaces the orbit completely, and no attack is chosen until the
        // Condor has landed.
        if (landingSpot != null) {
            approachLanding(level);
            return;
        }

        double radius = p2 ? RADIUS_P2 : RADIUS;
        double speed = p2 ? SOAR_SPEED_P2 : SOAR_SPEED;
        // Angular speed follows the radius so the body moves at a steady pace.
        angle += circleDir * speed / radius;
        // The waypoint sits 0.4 rad ahead of the current angle in the flight direction, so the
        // Condor chases a point on the circle. Phase one advances 0.42 / 12 = 0.035 rad a tick,
        // about 180 ticks per lap; Phase Two advances 0.5 / 10 = 0.05 rad, about 126 ticks.
        double lead = angle + circleDir * 0.4;
        double wx = centre.x + Math.cos(lead) * radius;
        double wz = centre.z + Math.sin(lead) * radius;
        // Altitude above the centre, gently bobbing, and never less than 7 blocks over the ground.
        double altitude = centre.y + (p2 ? ALTITUDE_P2 : ALTITUDE) + Math.sin(condor.tickCount * 0.015) * 1.8;
        // The bob swings ±1.8 blocks with a period of about 419 ticks. The ground floor is
        // measured under the waypoint, not under the body.
        altitude = Math.max(altitude, groundAt(level, wx, wz) + 7.0);
        // Each wall contact raises the flight for a while.
        if (condor.horizontalCollision) {
            bumpTicks = 30;
        }
        // Post-decrement, so a fresh 30 gives 30 raised ticks. After that the counter keeps
        // falling below zero, and the check ignores it.
        if (bumpTicks-- > 0) {
            altitude += 6.0;
        }

        condor.steerTowards(new Vec3(wx, altitude, wz), speed, 0.06, 5.0f);

        // Flap in bursts, not continuously; also flap while climbing.
        if (--flapCooldown <= 0) {
            // Every 100 to 179 ticks a flapping burst of 20 to 35 ticks starts; flapBurst runs
            // negative between bursts.
            flapCooldown = 100 + condor.getRandom().nextInt(80);
            flapBurst = 20 + condor.getRandom().nextInt(16);
        }
        flapBurst--;
        condor.setFlapping(flapBurst > 0 || condor.getDeltaMovement().y > 0.06);

        // About one tick in 600 reverses the orbit.
        if (condor.getRandom().nextInt(600) == 0) {
            circleDir = -circleDir;
        }

        if (target == null) {
            return;
        }

        // After a long stretch without a target the cooldown may be far below zero, so an attack
        // follows as soon as a target appears.
        if (attackCooldown <= 0) {
            chooseAttack(level, target);
        }
    }

    private void chooseAttack(ServerLevel level, LivingEntity target) {
        // True only with line of sight on this very tick.
        boolean sight = noSightTicks == 0;

        // Target out of sight for long while standing on the ground: land next to it.
        if (noSightTicks > 140) {
            double ground = groundAt(level, target.getX(), target.getZ());
            // The target counts as grounded when its feet are within 2.5 blocks of the heightmap
            // surface. A target under a roof or in a cave fails this test, and the roll below
            // proceeds instead.
            if (Math.abs(ground - target.getY()) < 2.5) {
                // The spot is 4 blocks from the target on the Condor's side, dropped to the
                // surface there. attackCooldown isn't touched; the takeoff after landing ends
                // through endAttack.
                Vec3 off = horizontal(condor.position().subtract(target.position())).scale(4.0);
                landingSpot = new Vec3(target.getX() + off.x,
                        groundAt(level, target.getX() + off.x, target.getZ() + off.z),
                        target.getZ() + off.z);
                return;
            }
        }

        // In Phase Two a call comes first when few fledglings are left.
        if (phaseTwo() && callCooldown <= 0 && fledglings(level) < 2) {
            enter(CondorEntity.Action.CALL);
            return;
        }

        // One roll across cumulative bands: a band whose condition fails passes its share to the
        // next band that accepts it. For a roll of 0.25 without sight, the dive is skipped; the
        // result becomes a rake on flat ground under the target, otherwise a gust.
        float roll = condor.getRandom().nextFloat();
        // Flat means the target stands within 1.5 blocks of the surface, which rake and updraft
        // require.
        boolean flatUnder = Math.abs(groundAt(level, target.getX(), target.getZ()) - target.getY()) < 1.5;
        if (roll < 0.30f && sight) {
            enter(CondorEntity.Action.DIVE_WINDUP);
            sound(level, Condor.SCREECH.get(), 4.0f, 0.9f);
        } else if (roll < 0.50f && flatUnder) {
            startRake(target);
        } else if (roll < 0.65f && flatUnder) {
            columns.clear();
            enter(CondorEntity.Action.UPDRAFT);
        } else if (roll < 0.82f) {
            // The progress fields for gust and bone drop are reset just before their states are
            // entered.
            arrived = false;
            enter(CondorEntity.Action.GUST);
        } else {
            bonesDropped = 0;
            enter(CondorEntity.Action.BONE_DROP);
        }
    }

    // ------------------------------------------------------------------
    // Dive windup / dive / strike
    // ------------------------------------------------------------------

    private void tickDiveWindup(ServerLevel level, @Nullable LivingEntity target) {
        // Losing the target ends the attack during the windup, but a dive already under way still
        // flies at lockPoint.
        if (target == null) {
            endAttack();
            return;
        }
        // For the first ticks the lock point leads the target's horizontal motion;
        // after that it stays fixed.
        if (stateTicks <= DIVE_LOCK) {
            // Leads by ten ticks of horizontal velocity, and y stays at the target's feet. A
            // target moving 0.2 blocks a tick east gets a lock point 2 blocks east of it.
            lockPoint = target.position().add(target.getDeltaMovement().multiply(10.0, 0.0, 10.0));
        }

        condor.setFlapping(true);
        // Damping to 85% plus a small lift keeps the Condor hanging nearly in place while it turns
        // toward the lock point.
        condor.setDeltaMovement(condor.getDeltaMovement().scale(0.85).add(0.0, 0.02, 0.0));
        condor.faceVelocity(lockPoint.subtract(condor.position()), 8.0f);

        // The telegraph: a ring of shadow grows on the locked point.
        if (stateTicks % 4 == 0) {
            // The radius grows by a third of a block every 4 ticks: 1.33 at tick 4, 2.0 at tick
            // 12, 3.0 at tick 24.
            shadowRing(level, lockPoint, 1.0 + stateTicks / 12.0);
        }

        // A windup entered with a preset stateTicks (a second dive or the updraft follow-up)
        // reaches this check sooner.
        if (stateTicks >= DIVE_WINDUP) {
            enter(CondorEntity.Action.DIVE);
            condor.setFlapping(false);
            sound(level, Condor.DIVE.get(), 4.0f, 0.8f);
        }
    }

    private void tickDive(ServerLevel level, @Nullable LivingEntity target) {
        // Mostly the locked point, pulled halfway toward the target's current position.
        Vec3 aim = lockPoint;
        if (target != null) {
            // If the lock point is 6 blocks east of where the target now stands, the aim ends up 3
            // blocks east of the target.
            aim = aim.add(target.position().subtract(lockPoint).scale(0.5));
        }
        condor.steerTowards(aim.add(0.0, 0.4, 0.0), phaseTwo() ? 1.35 : 1.2, 0.35, 12.0f);
        if (stateTicks % 2 == 0) {
            level.sendParticles(ParticleTypes.CLOUD, condor.getX(), condor.getY() + 1.0, condor.getZ(), 1, 0.3, 0.3, 0.3, 0.01);
        }

        // The Condor's box is grown by 0.8 sideways and 0.3 vertically; any contact ends the dive
        // on this tick.
        if (target != null && condor.getBoundingBox().inflate(0.8, 0.3, 0.8).intersects(target.getBoundingBox())) {
            boolean hurt = target.hurtServer(level, condor.damageSources().mobAttack(condor), phaseTwo() ? 16.0f : 14.0f);
            sound(level, Condor.PECK.get(), 2.0f, 0.6f);
            // Phase Two: a hit on a player who isn't blocking may turn into a snatch.
            if (hurt && phaseTwo() && target instanceof Player p && !p.isBlocking() && chance(0.65f)) {
                startSnatch(level, target);
                return;
            }
            // The knockback direction comes from the Condor's own horizontal travel, not from
            // where the target stands relative to it.
            Vec3 back = horizontal(condor.getDeltaMovement());
            target.knockback(1.2, -back.x, -back.z, condor.damageSources().mobAttack(condor), 12.0f);
            target.syncVelocity = true;
            enter(CondorEntity.Action.STRIKE);
            return;
        }

        // Without a collision the dive runs until its ceiling; hitting the ground stuns it.
        boolean nearGround = condor.getY() - groundAt(level, condor.getX(), condor.getZ()) < 0.6;
        if (!condor.verticalCollision && !condor.horizontalCollision && !nearGround) {
            // A dive that never connects leaves through the strike climb instead of a stun.
            if (stateTicks > DIVE_MAX) {
                enter(CondorEntity.Action.STRIKE);
            }
            return;
        }
        BlockState ground = level.getBlockState(condor.blockPosition().below());
        if (!ground.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    condor.getX(), condor.getY() + 0.2, condor.getZ(), 40, 1.2, 0.2, 1.2, 0.2);
        }
        sound(level, Condor.THUD.get(), 3.0f, 0.8f);
        // A dive into the ground stuns for 40 to 69 ticks; the time is set here directly rather
        // than through startStun.
        stunTicks = 40 + condor.getRandom().nextInt(30);
        enter(CondorEntity.Action.STUNNED);
    }

    private void tickStrike() {
        condor.setFlapping(true);
        Vec3 forward = horizontal(condor.getDeltaMovement());
        // Each tick steers toward a point 8 blocks ahead along the current heading and 7 blocks
        // up, which pulls the Condor out of the dive in a climbing arc.
        condor.steerTowards(condor.position().add(forward.scale(8.0)).add(0.0, 7.0, 0.0), 0.7, 0.12, 6.0f);
        if (stateTicks < STRIKE_LENGTH) {
            return;
        }
        // Phase Two may chain a second dive, starting halfway through the windup.
        LivingEntity target = condor.getTarget();
        // The 45% roll can succeed once per attack, because secondDive stays set until endAttack.
        if (phaseTwo() && !secondDive && isValidTarget(target) && chance(0.45f)) {
            secondDive = true;
            enter(CondorEntity.Action.DIVE_WINDUP);
            // Starting at 12 of 24 gives a 12-tick windup whose lock point still follows the
            // target through tick 16.
            stateTicks = DIVE_WINDUP / 2;
            condor.playSound(Condor.HISS.get(), 3.0f, 1.2f);
            return;
        }
        endAttack();
    }

    // ------------------------------------------------------------------
    // Talon snatch (Phase Two follow-up to a dive hit)
    // ------------------------------------------------------------------

    private void startSnatch(ServerLevel level, LivingEntity target) {
        carried = target;
        carryStartY = condor.getY(); // the release height is measured from here
        // escapeHits is zeroed at the grab; this goal only reads it afterward and lets go at two.
        condor.escapeHits = 0;
        enter(CondorEntity.Action.SNATCH);
        condor.setFlapping(true);
        sound(level, Condor.SCREECH.get(), 4.0f, 1.1f);
    }

    private void tickSnatch(ServerLevel level) {
        LivingEntity held = carried;
        // Climb steadily while drifting slowly forward.
        Vec3 forward = horizontal(condor.getDeltaMovement());
        // The velocity is overwritten every tick, not blended. If the 0.2 climb is carried out in
        // full, the 8-block cap is reached near tick 40, ahead of SNATCH_MAX.
        condor.setDeltaMovement(forward.x * 0.25, 0.2, forward.z * 0.25);
        condor.faceVelocity(condor.getDeltaMovement(), 3.0f);

        boolean letGo = held == null || !held.isAlive()
                || condor.escapeHits >= 2
                || stateTicks > SNATCH_MAX
                || condor.getY() > carryStartY + 8.0; // no higher than 8 blocks above the grab
        if (!letGo) {
            // Hold them just under the body. Players are moved through their
            // connection, other entities directly.
            Vec3 talons = condor.position().add(0.0, -held.getBbHeight() + 0.2, 0.0);
            if (held instanceof ServerPlayer player) {
                player.connection.teleport(talons.x, talons.y, talons.z, player.getYRot(), player.getXRot());
            } else {
                held.setPos(talons.x, talons.y, talons.z);
            }
            held.setDeltaMovement(condor.getDeltaMovement());
            // Fall distance is cleared every tick, so only the fall after release counts toward
            // fall damage.
            held.resetFallDistance();
            // 1 damage on ticks 10, 20, 30, 40 and 50, so at most five hits before the time limit
            // forces release.
            if (stateTicks % 10 == 0) {
                held.hurtServer(level, condor.damageSources().mobAttack(condor), 1.0f);
            }
            return;
        }
        // Drop them with half of the Condor's momentum.
        if (held != null) {
            // During the carry the Condor's velocity is the one set above, so the dropped entity
            // starts with 0.1 upward and an eighth of unit speed forward.
            held.setDeltaMovement(condor.getDeltaMovement().scale(0.5));
            held.syncVelocity = true;
        }
        carried = null;
        sound(level, Condor.SCREECH.get(), 3.0f, 1.3f);
        endAttack();
    }

    /** Drops whoever is being carried — used by stun, crash and the phase screech. */
    private void releaseCarried() {
        // Unlike the release at the end of a snatch, this one leaves the entity with no momentum.
        if (carried != null) {
            carried.setDeltaMovement(Vec3.ZERO);
            carried.syncVelocity = true;
            carried = null;
        }
    }

    // ------------------------------------------------------------------
    // Talon rake
    // ------------------------------------------------------------------

    private void startRake(LivingEntity target) {
        // A unit horizontal direction from the Condor to the target at the moment the rake is
        // chosen.
        rakeDir = horizontal(target.position().subtract(condor.position()));
        // With the Condor due west of the target, rakeDir is +x and the start lies 16 blocks west
        // of the target, so the pass crosses the target at its halfway point.
        rakeStart = target.position().subtract(rakeDir.scale(16.0)).add(0.0, 1.6, 0.0);
        passing = false;
        rakePasses = 0;
        hitThisPass.clear();
        enter(CondorEntity.Action.RAKE);
        condor.setFlapping(true);
    }

    private void tickRake(ServerLevel level, @Nullable LivingEntity target) {
        if (!passing) {
            // Glide to the start point behind the target's line.
            condor.steerTowards(rakeStart.add(0.0, 2.0, 0.0), 0.7, 0.1, 7.0f);
            // The pass starts within 4 blocks of the start point, or after RAKE_APPROACH_MAX ticks
            // wherever the Condor is. stateTicks restarts so that RAKE_PASS_MAX measures only the
            // pass.
            if (condor.position().distanceTo(rakeStart) < 4.0 || stateTicks > RAKE_APPROACH_MAX) {
                passing = true;
                stateTicks = 0;
                condor.setFlapping(false);
                sound(level, Condor.SCREECH.get(), 4.0f, 1.0f);
            }
            return;
        }

        // The body skims low along the line, at the target's height plus 1.6.
        double height = (target != null ? target.getY() : rakeStart.y - 1.6) + 1.6;
        Vec3 velocity = rakeDir.scale(phaseTwo() ? 0.9 : 0.75);
        // Vertical speed closes 30% of the height gap each tick, while horizontal speed stays
        // fixed along rakeDir.
        condor.setDeltaMovement(velocity.x, (height - condor.getY()) * 0.3, velocity.z);
        condor.faceVelocity(velocity, 10.0f);

        AABB talons = condor.getBoundingBox().inflate(1.0, 0.6, 1.0);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, talons,
                e -> e != condor && e.isAlive() && !(e instanceof CarrionFledgling))) {
            // A creative or spectator player is skipped before being recorded. Every other entity
            // is recorded on first contact, even if its damage is refused, so each one is tried
            // once per pass.
            if (e instanceof Player p && (p.isCreative() || p.isSpectator()) || !hitThisPass.add(e.getId())) {
                continue;
            }
            if (e.hurtServer(level, condor.damageSources().mobAttack(condor), phaseTwo() ? 13.0f : 11.0f)) {
                // Knocked sideways off the line.
                Vec3 side = new Vec3(-rakeDir.z, 0.0, rakeDir.x);
                // side is rakeDir turned 90 degrees, and s takes the sign of the entity's offset
                // across the line, so entities on opposite sides get opposite pushes.
                double s = side.dot(e.position().subtract(condor.position())) >= 0 ? 1.0 : -1.0;
                e.knockback(0.9, -side.x * s, -side.z * s, condor.damageSources().mobAttack(condor), 9.0f);
                e.syncVelocity = true;
                sound(level, Condor.PECK.get(), 2.0f, 0.8f);
            }
        }
        // Debris from the ground under the pass.
        if (stateTicks % 3 == 0) {
            // The sampled block lies 0.4 below the target's feet level, just under the ground the
            // target stood on.
            BlockState ground = level.getBlockState(BlockPos.containing(condor.getX(), height - 2.0, condor.getZ()));
            if (!ground.isAir()) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        condor.getX(), height - 1.4, condor.getZ(), 6, 0.8, 0.1, 0.8, 0.1);
            }
        }

        // Past means more than 32 blocks from the start along rakeDir, which is 16 beyond where
        // the target stood. At 0.75 a tick this takes about 43 ticks from the start point.
        boolean past = condor.position().subtract(rakeStart).dot(rakeDir) > 32.0;
        // Phase Two: a second pass comes straight back along the same line.
        if (past && phaseTwo() && rakePasses == 0 && target != null) {
            rakePasses = 1;
            // The return line is rebuilt around the target's current position, 16 blocks behind it
            // in the reversed direction, and it begins with a fresh approach.
            rakeDir = rakeDir.scale(-1.0);
            rakeStart = target.position().subtract(rakeDir.scale(16.0)).add(0.0, 1.6, 0.0);
            passing = false;
            hitThisPass.clear();
            stateTicks = 0;
            condor.setFlapping(true);
            return;
        }
        // A wall contact during the pass ends the attack, and so does RAKE_PASS_MAX.
        if (past || stateTicks > RAKE_PASS_MAX || condor.horizontalCollision) {
            endAttack();
        }
    }

    // ------------------------------------------------------------------
    // Wing gust
    // ------------------------------------------------------------------

    private void tickGust(ServerLevel level, @Nullable LivingEntity target) {
        // Before arrival GUST_MAX caps the flight. stateTicks restarts on arrival, after which
        // GUST_HOVER ends the attack first.
        if (target == null || stateTicks > GUST_MAX) {
            endAttack();
            return;
        }
        condor.setFlapping(true);
        // The hover point follows the target every tick.
        Vec3 hover = target.position().add(0.0, phaseTwo() ? 5.5 : 6.5, 0.0);
        if (!arrived) {
            // Fly to the hover point above the target first.
            condor.steerTowards(hover, 0.6, 0.12, 8.0f);
            if (condor.position().distanceTo(hover) < 2.5) {
                arrived = true;
                stateTicks = 0;
            }
            return;
        }
        // Once there, drift gently toward the hover point and pulse gusts.
        Vec3 drift = hover.subtract(condor.position()).scale(0.05);
        // Keeping 60% of the velocity and adding 5% of the offset holds the Condor near a moving
        // hover point.
        condor.setDeltaMovement(condor.getDeltaMovement().scale(0.6).add(drift));
        condor.faceVelocity(target.position().subtract(condor.position()), 6.0f);

        // Gusts fire at hover ticks 12, 24, 36, 48, 60 and 72, and the attack ends at 80, so there
        // are six gusts per attack.
        if (stateTicks >= GUST_PULSE && stateTicks % GUST_PULSE == 0) {
            gust(level);
        }
        if (stateTicks >= GUST_HOVER) {
            endAttack();
        }
    }

    private void gust(ServerLevel level) {
        double gx = condor.getX();
        double gz = condor.getZ();
        // Particles and the hit area are anchored at the surface under the Condor, not at its own
        // height; the phase screech calls this too.
        double ground = groundAt(level, gx, gz);
        sound(level, Condor.GUST.get(), 3.0f, phaseTwo() ? 0.8f : 0.9f);
        for (int i = 0; i < 16; i++) {
            double a = Math.PI * 2 * i / 16.0;
            level.sendParticles(ParticleTypes.GUST, gx + Math.cos(a) * 3.0, ground + 0.3, gz + Math.sin(a) * 3.0,
                    1, 0.0, 0.0, 0.0, 0.0);
        }
        level.sendParticles(ParticleTypes.CLOUD, gx, ground + 0.2, gz, 24, 2.5, 0.1, 2.5, 0.12);

        double reach = phaseTwo() ? 10.0 : 9.0;
        // The box spans from 2 below the surface to just above the Condor, and the distance test
        // below trims it to a circle of radius reach.
        AABB area = new AABB(gx - reach, ground - 2.0, gz - reach, gx + reach, condor.getY() + 1.0, gz + reach);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, area,
                e -> e != condor && e.isAlive() && !(e instanceof CarrionFledgling))) {
            if (e instanceof Player p && (p.isCreative() || p.isSpectator())) {
                continue;
            }
            Vec3 out = new Vec3(e.getX() - gx, 0.0, e.getZ() - gz);
            double d = out.length();
            if (d > reach) {
                continue;
            }
            // An entity almost exactly under the centre is pushed along +x.
            out = d < 0.1 ? new Vec3(1.0, 0.0, 0.0) : out.scale(1.0 / d);
            // The push falls off linearly with distance. In phase one (reach 9) the strength is
            // 1.35 at d = 0, 0.85 at 4.5 and 0.35 at the edge, and every push also adds 0.15
            // upward.
            double strength = 0.35 + (phaseTwo() ? 1.2 : 1.0) * (1.0 - d / reach);
            e.push(out.x * strength, 0.15, out.z * strength);
            e.syncVelocity = true;
            // Close to the centre the blast also hurts.
            if (d < 4.0) {
                // Damage applies within 4 blocks of the centre, in addition to the push.
                e.hurtServer(level, condor.damageSources().mobAttack(condor), phaseTwo() ? 3.0f : 2.0f);
            }
        }
        // Wing beats knock projectiles out of the air.
        for (Projectile p : level.getEntitiesOfClass(Projectile.class, condor.getBoundingBox().inflate(7.0),
                p -> !(p.getOwner() instanceof CondorEntity))) {
            // Projectiles within 7 blocks of the Condor's box, except those owned by any
            // CondorEntity, keep 30% of their velocity and gain 0.6 outward and 0.4 downward.
            Vec3 out = horizontal(p.position().subtract(condor.position()));
            p.setDeltaMovement(p.getDeltaMovement().scale(0.3).add(out.scale(0.6)).add(0.0, -0.4, 0.0));
            p.needsSync = true;
        }
    }

    // ------------------------------------------------------------------
    // Bone drop
    // ------------------------------------------------------------------

    private void tickBoneDrop(ServerLevel level, @Nullable LivingEntity target) {
        // BONE_MAX covers the approach and the drops together.
        if (target == null || stateTicks > BONE_MAX) {
            endAttack();
            return;
        }
        // Aim above where the target is heading, not where it stands.
        Vec3 over = target.position().add(target.getDeltaMovement().scale(12.0)).add(0.0, 13.0, 0.0);
        condor.steerTowards(over, 0.55, 0.1, 7.0f);
        condor.setFlapping(condor.getDeltaMovement().y > 0.03);

        int bones = phaseTwo() ? 3 : 1;
        boolean over2d = Math.hypot(over.x - condor.getX(), over.z - condor.getZ()) < 2.0;
        // Nothing drops until the Condor is within 2 blocks horizontally of the aim; after the
        // first bone, the rest fall wherever the Condor is.
        if (bonesDropped == 0 && !over2d) {
            return;
        }
        // The first bone drops at once and later ones on ticks divisible by 8. In Phase Two, a
        // first bone at tick 19 puts the others at 24 and 32.
        if (bonesDropped < bones && (bonesDropped == 0 || stateTicks % 8 == 0)) {
            DroppedBone bone = new DroppedBone(level, condor);
            Vec3 feet = condor.position().add(0.0, -0.4, 0.0);
            bone.setPos(feet.x, feet.y, feet.z);
            // Bones inherit 40% of the Condor's velocity.
            bone.setDeltaMovement(condor.getDeltaMovement().scale(0.4));
            level.addFreshEntity(bone);
            bonesDropped++;
            sound(level, Condor.HISS.get(), 2.0f, 1.3f);
            stateTicks = Math.max(stateTicks, 1);
        }
        if (bonesDropped >= bones) {
            endAttack();
        }
    }

    // ------------------------------------------------------------------
    // Screech + Phase Two
    // ------------------------------------------------------------------

    private void tickScreech(ServerLevel level) {
        condor.setFlapping(true);
        // Started on the ground: climb for the first ticks, then just hover.
        double lift = screechFromGround && stateTicks < 14 ? 0.22 : 0.01;
        // Judged by this formula alone, damping to 80% plus a lift of 0.22 settles near 1.1 blocks
        // a tick of climb, while 0.01 settles near 0.05, close to a hover.
        condor.setDeltaMovement(condor.getDeltaMovement().scale(0.8).add(0.0, lift, 0.0));

        // Phase Two, the gust, three fledglings and a call cooldown of 500 all happen on this
        // single tick.
        if (stateTicks == SCREECH_PEAK) {
            condor.enterPhaseTwo(level);
            sound(level, Condor.SCREECH.get(), 6.0f, 0.5f);
            gust(level);
            spawnFledglings(level, 3);
            callCooldown = 500;
        }
        if (stateTicks >= SCREECH_LENGTH) {
            // phaseTwo() is now true, so endAttack rolls the shorter Phase Two cooldown.
            endAttack();
        }
    }

    // ------------------------------------------------------------------
    // Crash / stun / takeoff
    // ------------------------------------------------------------------

    private void startCrash(ServerLevel level) {
        releaseCarried();
        landingSpot = null;
        enter(CondorEntity.Action.CRASH);
        // Horizontal speed halves and vertical speed is zeroed, and the entity's own movement
        // takes over the fall.
        condor.setDeltaMovement(condor.getDeltaMovement().multiply(0.5, 0.0, 0.5));
        sound(level, Condor.HURT.get(), 4.0f, 0.6f);
        condor.feathers(level, condor.position().add(0.0, 1.0, 0.0), 30, 0.6);
    }

    private void tickCrash(ServerLevel level) {
        if (stateTicks % 4 == 0) {
            condor.feathers(level, condor.position().add(0.0, 1.0, 0.0), 3, 0.5);
        }
        // The crash ends on touching ground or water, or after CRASH_MAX ticks wherever the Condor
        // is.
        if (condor.onGround() || condor.isInWater() || stateTicks > CRASH_MAX) {
            sound(level, Condor.THUD.get(), 4.0f, 0.6f);
            BlockState ground = level.getBlockState(condor.blockPosition().below());
            if (!ground.isAir()) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        condor.getX(), condor.getY() + 0.1, condor.getZ(), 60, 2.0, 0.2, 2.0, 0.2);
            }
            startStun(level);
        }
    }

    private void startStun(ServerLevel level) {
        releaseCarried();
        // Phase one stuns for 60 to 119 ticks, Phase Two for 45 to 84.
        stunTicks = phaseTwo() ? 45 + condor.getRandom().nextInt(40) : 60 + condor.getRandom().nextInt(60);
        enter(CondorEntity.Action.STUNNED);
    }

    private void tickStunned(ServerLevel level) {
        // Stopped on every stunned tick, not only on entry.
        condor.getNavigation().stop();
        if (stateTicks % 5 == 0) {
            Vec3 head = condor.modelToWorld(0.0, 10.0, -38.0);
            // The daze particle circles a point near the head and moves 2 rad per 5-tick step.
            double a = stateTicks * 0.4;
            level.sendParticles(Condor.DAZE.get(), head.x + Math.cos(a) * 0.6, head.y + 0.6, head.z + Math.sin(a) * 0.6,
                    1, 0.0, 0.0, 0.0, 0.0);
        }
        if (stateTicks >= stunTicks) {
            // Wing hits are reset on recovery, not when the stun starts.
            condor.resetWingHits();
            enter(CondorEntity.Action.TAKEOFF);
            sound(level, Condor.HISS.get(), 3.0f, 0.8f);
        }
    }

    private void tickTakeoff() {
        condor.setFlapping(true);
        Vec3 forward = Vec3.directionFromRotation(0.0f, condor.getYRot());
        // Lift gently for the first few ticks, then climb.
        double up = stateTicks < 6 ? 0.05 : 0.28;
        condor.setDeltaMovement(forward.x * 0.15, up, forward.z * 0.15);
        if (stateTicks >= TAKEOFF_LENGTH) {
            endAttack();
        }
    }

    // ------------------------------------------------------------------
    // Landing approach
    // ------------------------------------------------------------------

    private void approachLanding(ServerLevel level) {
        Vec3 spot = landingSpot;
        // Flapping switches on only within 6 blocks of the spot.
        condor.setFlapping(condor.position().distanceTo(spot) < 6.0);
        condor.steerTowards(spot.add(0.0, 0.5, 0.0), 0.5, 0.1, 8.0f);
        // Touching ground or colliding vertically anywhere also counts as landed, so the Condor
        // may settle short of the spot.
        if (condor.position().distanceTo(spot) < 1.6 || condor.onGround() || condor.verticalCollision) {
            landingSpot = null;
            // 160 plus 0 to 99 gives 160 to 259 ticks on the ground.
            landedTime = LANDED_MIN + condor.getRandom().nextInt(LANDED_MAX - LANDED_MIN);
            condor.setDeltaMovement(Vec3.ZERO);
            enter(CondorEntity.Action.LANDED);
            sound(level, Condor.HISS.get(), 3.0f, 0.7f);
        }
    }

    // ------------------------------------------------------------------
    // Landed / peck / buffet
    // ------------------------------------------------------------------

    private void tickLanded(ServerLevel level, @Nullable LivingEntity target) {
        // Every exit from the ground goes through TAKEOFF, which then ends through endAttack.
        if (target == null || stateTicks > landedTime || condor.isInWater()) {
            // No target, time up or in water: take off again.
            enter(CondorEntity.Action.TAKEOFF);
            return;
        }
        condor.getLookControl().setLookAt(target, 30.0f, 30.0f);
        double dist = condor.distanceTo(target);
        // Beyond 18 blocks the Condor stops walking and takes off.
        if (dist > 18.0) {
            enter(CondorEntity.Action.TAKEOFF);
            return;
        }
        // A ready peck always wins, so a buffet starts only while the peck cools down or when the
        // target is between 3.6 and 4 blocks away.
        if (dist < 3.6 && peckCooldown <= 0) {
            condor.getNavigation().stop();
            enter(CondorEntity.Action.PECK);
            return;
        }
        // Each eligible tick has a 4% chance, which is about 25 ticks in range on average.
        if (dist < 4.0 && buffetCooldown <= 0 && chance(0.04f)) {
            condor.getNavigation().stop();
            enter(CondorEntity.Action.BUFFET);
            return;
        }
        // Walk toward the target, re-pathing every 10 ticks.
        if (stateTicks % 10 == 1) {
            // Right after landing stateTicks is 1, so the first path request is made at once.
            condor.getNavigation().moveTo(target, 1.0);
        }
    }

    private void tickPeck(ServerLevel level, @Nullable LivingEntity target) {
        // The Condor turns toward the target only before the hit tick, using the horizontal
        // direction alone.
        if (target != null && stateTicks < PECK_HIT) {
            Vec3 to = target.position().subtract(condor.position());
            condor.faceVelocity(new Vec3(to.x, 0.0, to.z), 15.0f);
        }
        if (stateTicks == PECK_HIT && target != null) {
            // The peck lands if a model-space beak point lies inside the target's box grown by
            // 1.2, or else if the two are within 3.2 blocks.
            Vec3 beak = condor.modelToWorld(0.0, 14.0, -43.0);
            if (target.getBoundingBox().inflate(1.2).contains(beak) || condor.distanceTo(target) < 3.2) {
                if (target.hurtServer(level, condor.damageSources().mobAttack(condor), phaseTwo() ? 10.0f : 8.0f)) {
                    sound(level, Condor.PECK.get(), 2.0f, 1.0f);
                }
            }
        }
        if (stateTicks >= PECK_LENGTH) {
            // The cooldown starts when the peck ends. Because the landed timer restarts too, each
            // peck lengthens the stay on the ground.
            peckCooldown = 20;
            enter(CondorEntity.Action.LANDED);
            stateTicks = 1; // the landed timer starts over
        }
    }

    private void tickBuffet(ServerLevel level) {
        if (stateTicks == BUFFET_HIT) {
            // One wing blow hurts and knocks back everything close.
            sound(level, Condor.FLAP.get(), 3.0f, 0.7f);
            // The box reaches 3.5 blocks sideways and 0.5 blocks up and down beyond the Condor's
            // own box.
            AABB area = condor.getBoundingBox().inflate(3.5, 0.5, 3.5);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, area,
                    e -> e != condor && e.isAlive() && !(e instanceof CarrionFledgling))) {
                if (e instanceof Player p && (p.isCreative() || p.isSpectator())) {
                    continue;
                }
                Vec3 out = horizontal(e.position().subtract(condor.position()));
                if (e.hurtServer(level, condor.damageSources().mobAttack(condor), 6.0f)) {
                    // Knockback only follows damage that went through.
                    e.knockback(1.4, -out.x, -out.z, condor.damageSources().mobAttack(condor), 6.0f);
                    e.syncVelocity = true;
                }
            }
            level.sendParticles(ParticleTypes.CLOUD, condor.getX(), condor.getY() + 0.3, condor.getZ(),
                    16, 2.0, 0.1, 2.0, 0.08);
        }
        if (stateTicks >= BUFFET_LENGTH) {
            // A buffet cools down for 80 ticks, against 20 for a peck.
            buffetCooldown = 80;
            enter(CondorEntity.Action.LANDED);
            stateTicks = 1; // the landed timer starts over
        }
    }

    // ------------------------------------------------------------------
    // Wing dodge
    // ------------------------------------------------------------------

    private void dodge() {
        Vec3 side = horizontal(condor.getDeltaMovement());
        // Turns the heading 90 degrees to a random side. A Condor that is almost still dodges
        // along ±z, because horizontal() falls back to +x.
        side = new Vec3(-side.z, 0.0, side.x).scale(condor.getRandom().nextBoolean() ? 1.0 : -1.0);
        // Adds 0.8 sideways and 0.25 downward to the current motion instead of replacing it.
        condor.setDeltaMovement(condor.getDeltaMovement().add(side.scale(0.8)).add(0.0, -0.25, 0.0));
        // Half of all dodges also reverse the orbit.
        if (condor.getRandom().nextBoolean()) {
            circleDir = -circleDir;
        }
    }

    // ------------------------------------------------------------------
    // Updraft — columns of air under the player
    // ------------------------------------------------------------------

    private void tickUpdraft(ServerLevel level, @Nullable LivingEntity target) {
        if (target == null) {
            endAttack();
            return;
        }
        condor.setFlapping(true);
        // For the whole attack the Condor climbs toward 14 blocks above the target's feet.
        Vec3 high = target.position().add(0.0, 14.0, 0.0);
        condor.steerTowards(high, 0.5, 0.1, 8.0f);

        if (stateTicks == UPDRAFT_RISE) {
            // Build the columns once: under the player plus scattered extras.
            columns.clear();
            // The main column sits at the target's own position, its feet height included; the
            // extra columns sit on the surface.
            columns.add(target.position());
            for (int i = 0; i < (phaseTwo() ? 4 : 2); i++) {
                double a = condor.getRandom().nextDouble() * Math.PI * 2.0;
                // The extra columns lie 3 to 6 blocks from the target in random directions: two in
                // phase one, four in Phase Two.
                double r = 3.0 + condor.getRandom().nextDouble() * 3.0;
                double x = target.getX() + Math.cos(a) * r;
                double z = target.getZ() + Math.sin(a) * r;
                columns.add(new Vec3(x, groundAt(level, x, z), z));
            }
            sound(level, Condor.SCREECH.get(), 4.0f, 1.1f);
        }

        // t counts from when the columns form: the warning runs at t 1 to 33, the eruption at t 34
        // to 45, and t 46 decides the follow-up.
        int t = stateTicks - UPDRAFT_RISE;
        if (t > 0 && t < UPDRAFT_WARN) {
            for (Vec3 c : columns) {
                double a = t * 0.5;
                for (int k = 0; k < 2; k++) {
                    double ak = a + k * Math.PI;
                    // Two opposite particles circle each column at radius 1.2, turning 0.5 rad and
                    // rising 0.04 blocks a tick.
                    level.sendParticles(ParticleTypes.CLOUD, c.x + Math.cos(ak) * 1.2, c.y + 0.1 + t * 0.04,
                            c.z + Math.sin(ak) * 1.2, 1, 0.0, 0.05, 0.0, 0.01);
                }
                if (t % 6 == 0) {
                    shadowRing(level, c, 1.4);
                }
            }
            if (t % 10 == 0) {
                sound(level, Condor.GUST.get(), 1.0f, 1.4f);
            }
        }
        if (t >= UPDRAFT_WARN && t < UPDRAFT_WARN + UPDRAFT_ERUPT) {
            boolean launched = false;
            for (Vec3 c : columns) {
                level.sendParticles(ParticleTypes.GUST, c.x, c.y + 0.5 + (t - UPDRAFT_WARN) * 0.5, c.z,
                        1, 0.3, 0.2, 0.3, 0.0);
                level.sendParticles(ParticleTypes.CLOUD, c.x, c.y + 0.3, c.z, 4, 0.6, 0.6, 0.6, 0.15);
                // Each column hits a box 2.8 blocks wide, from 0.5 below its base to 3 above, on
                // every eruption tick, so an entity still inside is thrown again.
                AABB column = new AABB(c.x - 1.4, c.y - 0.5, c.z - 1.4, c.x + 1.4, c.y + 3.0, c.z + 1.4);
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, column,
                        e -> e.isAlive() && e != condor && !(e instanceof CarrionFledgling))) {
                    if (e instanceof Player p && (p.isCreative() || p.isSpectator())) {
                        continue;
                    }
                    // Throw straight up, damping horizontal motion.
                    e.setDeltaMovement(e.getDeltaMovement().x * 0.3, 1.15, e.getDeltaMovement().z * 0.3);
                    e.syncVelocity = true;
                    // Only the target itself counts; other entities thrown alongside don't trigger
                    // the follow-up.
                    launched |= e == target;
                }
            }
            if (t == UPDRAFT_WARN) {
                sound(level, Condor.GUST.get(), 4.0f, 0.6f);
            }
            // This needs t of at least 37, so the columns erupt for at least three ticks before
            // the switch. Starting at 14 leaves a 10-tick windup.
            if (launched && t > UPDRAFT_WARN + 2) {
                // Target thrown up: follow with a shortened dive windup.
                enter(CondorEntity.Action.DIVE_WINDUP);
                stateTicks = DIVE_WINDUP - 10;
                return;
            }
        }
        if (t >= UPDRAFT_WARN + UPDRAFT_ERUPT) {
            // Dive only if the target is still in the air.
            if (target.onGround() || target.getY() <= groundAt(level, target.getX(), target.getZ()) + 2.0) {
                endAttack();
            } else {
                enter(CondorEntity.Action.DIVE_WINDUP);
                stateTicks = DIVE_WINDUP - 10;
            }
        }
    }

    // ------------------------------------------------------------------
    // Call — summon carrion fledglings (Phase Two)
    // ------------------------------------------------------------------

    private void tickCall(ServerLevel level, @Nullable LivingEntity target) {
        condor.setFlapping(true);
        // Damped to 85% with a small lift, the same hover as the dive windup but with less lift.
        condor.setDeltaMovement(condor.getDeltaMovement().scale(0.85).add(0.0, 0.01, 0.0));
        if (target != null) {
            condor.faceVelocity(target.position().subtract(condor.position()), 6.0f);
        }
        if (stateTicks == 4) {
            sound(level, Condor.SCREECH.get(), 6.0f, 0.75f);
        }
        if (stateTicks == CALL_SPAWN) {
            // Top up towards MAX_FLEDGLINGS, at most three per call.
            spawnFledglings(level, Math.max(0, Math.min(3, MAX_FLEDGLINGS - fledglings(level))));
        }
        if (stateTicks >= CALL_LENGTH) {
            // Both a call and the phase screech set this to 500.
            callCooldown = 500;
            endAttack();
        }
    }

    private int fledglings(ServerLevel level) {
        // The Condor's box grown by 64 blocks each way, so the count covers a cube, not a sphere.
        return level.getEntitiesOfClass(CarrionFledgling.class, condor.getBoundingBox().inflate(64.0),
                LivingEntity::isAlive).size();
    }

    private void spawnFledglings(ServerLevel level, int count) {
        for (int i = 0; i < count; i++) {
            CarrionFledgling bird = Condor.FLEDGLING.get().create(level, EntitySpawnReason.MOB_SUMMONED);
            // A null from create ends the loop early, so fewer birds than requested may appear.
            if (bird == null) {
                return;
            }
            double a = condor.getRandom().nextDouble() * Math.PI * 2.0;
            // Each bird appears 18 blocks away horizontally in a random direction, 6 above the
            // Condor, and gets the Condor's current target, which may be null.
            bird.snapTo(condor.getX() + Math.cos(a) * 18.0, condor.getY() + 6.0, condor.getZ() + Math.sin(a) * 18.0,
                    0.0f, 0.0f);
            bird.setTarget(condor.getTarget());
            level.addFreshEntity(bird);
        }
    }

    // ------------------------------------------------------------------
    // Particles
    // ------------------------------------------------------------------

    /** Ring of shadow particles marking where an attack will land. */
    static void shadowRing(ServerLevel level, Vec3 at, double radius) {
        // Ten points per block of radius, truncated: a radius of 2.0 gives 20 points and 3.0 gives
        // 30.
        int points = (int) (radius * 10.0);
        for (int i = 0; i < points; i++) {
            double a = Math.PI * 2.0 * i / points;
            level.sendParticles(Condor.SHADOW.get(), true, false, at.x + Math.cos(a) * radius, at.y + 0.08,
                    at.z + Math.sin(a) * radius, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }
}
