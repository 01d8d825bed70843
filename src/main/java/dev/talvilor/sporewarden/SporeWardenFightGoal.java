/*
 * Runs the Spore Warden's whole fight as one goal that ticks every server tick. Each tick it
 * counts down the cooldowns, fires any queued root eruptions, and may bounce a mace attacker
 * falling from above. A pending phase shift then takes over whatever state is running, and the
 * handler for the current Action runs. In NONE the boss chases its target and picks the next
 * attack; every other state runs until its length and returns to NONE through enter, which resets
 * stateTicks and mirrors the state onto the boss. Other code can force the shield or a stun
 * through braceForBlast and crackShield.
 */
package dev.talvilor.sporewarden;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

// Single-goal boss brain: one goal drives a small state machine of attacks.
//
// Every attack has a fixed length and a hit frame. Damage resolves on the hit
// frame, never on entry.
final class SporeWardenFightGoal extends Goal {
    // Attack lengths and hit frames, in state ticks.
    static final int SLAM_LEN = 30;
    /**
     * Hit frames are compared with stateTicks, which tick() increments before dispatch, so a
     * handler first sees 1. With a hit frame of 16, damage lands on the slam's sixteenth handled
     * tick.
     */
    static final int SLAM_HIT = 16;
    static final int STOMP_LEN = 28;
    static final int STOMP_HIT = 17;
    static final int BURST_LEN = 44;
    static final int BURST_HIT = 21;
    static final int ROAR_LEN = 40;
    static final int ROAR_PEAK = 12;
    static final int SHIELD_LEN = 60;
    static final int STUN_LEN = 70;
    static final int PHASE_SHIFT_LEN = 56;
    /**
     * enterPhaseTwo is called on this tick, about halfway through the 56-tick shift.
     */
    static final int PHASE_SHIFT_BURST = 27;

    private final SporeWardenEntity boss;
    /**
     * Filled by the slam and drained by tickRoots each tick. While it is non-empty, canUse keeps
     * the goal running even with no target, so queued roots still erupt.
     */
    private final List<PendingRoot> pendingRoots = new ArrayList<>();

    /**
     * at is an absolute boss.tickCount, not a delay. snare chooses spawnSnare over spawnSpike; the
     * slam only queues spikes.
     */
    private record PendingRoot(Vec3 pos, int at, float damage, boolean snare) {}

    private SporeWardenEntity.Action state = SporeWardenEntity.Action.NONE;
    private int stateTicks;
    /**
     * Starting values delay each attack's first use. The counters are decremented every tick with
     * no floor and may go negative, which is why every check uses <= 0.
     */
    private int meleeCooldown = 14;
    private int stompCooldown = 70;
    private int burstCooldown = 90;
    private int roarCooldown = 110;
    private int shieldCooldown = 140;
    /**
     * Starts at 0, so the first chase tick repaths at once.
     */
    private int repathTicks;
    /**
     * Starts at 0, so the smash check is live from the first tick.
     */
    private int bounceCooldown;

    SporeWardenFightGoal(SporeWardenEntity boss) {
        this.boss = boss;
        // Claiming MOVE, LOOK and JUMP keeps goals that need those flags from running alongside
        // this one.
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        // Stays active while an attack, a queued root or a pending shift exists, even without a
        // target, so an attack in progress always runs to its end.
        return boss.isAlive() && (boss.phaseShiftPending
                || state != SporeWardenEntity.Action.NONE
                || !pendingRoots.isEmpty()
                || isValidTarget(boss.getTarget()));
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void stop() {
        boss.getNavigation().stop();
        // A dead boss keeps whatever action it had. Queued roots are not cleared here.
        if (boss.isAlive()) {
            enter(SporeWardenEntity.Action.NONE);
        }
    }

    @Override
    public void tick() {
        // All fight logic runs only on the server side.
        if (!(boss.level() instanceof ServerLevel level)) {
            return;
        }
        // Cooldowns also run down during attacks, so time spent in one attack counts toward the
        // others.
        meleeCooldown--;
        stompCooldown--;
        burstCooldown--;
        roarCooldown--;
        shieldCooldown--;
        bounceCooldown--;

        // Roots run before the states, so a root queued this tick at tickCount + 2 waits at least
        // two ticks.
        tickRoots(level);
        // Bounces are off during the shift and while dying, and for 50 ticks after each bounce.
        if (bounceCooldown <= 0 && state != SporeWardenEntity.Action.PHASE_SHIFT
                && state != SporeWardenEntity.Action.DYING) {
            var smasher = incomingSmash(level);
            if (smasher != null) {
                bounceSmasher(level, smasher);
            }
        }

        // A pending phase shift interrupts whatever state is running.
        if (boss.phaseShiftPending && state != SporeWardenEntity.Action.PHASE_SHIFT) {
            // Clearing the flag makes the shift start once. Because enter runs before the
            // increment, tickPhaseShift first sees stateTicks 1.
            boss.phaseShiftPending = false;
            enter(SporeWardenEntity.Action.PHASE_SHIFT);
        }
        // A state entered from chase on one tick is first handled on the next tick, with
        // stateTicks at 1.
        stateTicks++;

        LivingEntity target = boss.getTarget();
        // Handlers still run with a null target, so an attack in progress finishes without
        // turning.
        if (!isValidTarget(target)) {
            target = null;
        }
        switch (state) {
            case NONE -> chase(target);
            case SLAM -> tickSlam(level, target);
            case ROOT_STOMP -> tickStomp(level, target);
            case SPORE_BURST -> tickBurst(level, target);
            case ROAR -> tickRoar(level, target);
            case CAP_SHIELD -> tickShield(level, target);
            case STUNNED -> tickStunned();
            case PHASE_SHIFT -> tickPhaseShift(level);
            // DYING and any other action get no goal logic.
            default -> { }
        }
    }

    private boolean phaseTwo() {
        return boss.getPhase() >= 2;
    }

    // --- State machine ---

    void enter(SporeWardenEntity.Action next) {
        state = next;
        stateTicks = 0;
        boss.setAction(next);
        if (next != SporeWardenEntity.Action.NONE) {
            boss.getNavigation().stop();
        }
        // Every shield deployment resets the axe-hit counter.
        if (next == SporeWardenEntity.Action.CAP_SHIELD) {
            boss.shieldAxeHits = 0;
        }
    }

    // Raises the cap shield in response to an incoming blast, bypassing the
    // shield cooldown.
    void braceForBlast(ServerLevel level) {
        // Skips the shield cooldown, but refuses if already shielded, so a second blast does not
        // restart the 60-tick shield.
        if (!boss.isAlive() || state == SporeWardenEntity.Action.PHASE_SHIFT
                || state == SporeWardenEntity.Action.STUNNED
                || state == SporeWardenEntity.Action.DYING
                || state == SporeWardenEntity.Action.CAP_SHIELD) {
            return;
        }
        enter(SporeWardenEntity.Action.CAP_SHIELD);
        level.playSound(null, boss.getX(), boss.getY() + 3.0, boss.getZ(),
                SporeWarden.SHIELD_BOUNCE.get(), boss.getSoundSource(), 1.6f, 0.75f);
    }

    // Breaking the shield staggers the boss and puts the shield on a long cooldown.
    void crackShield(ServerLevel level) {
        // Works from any state, with no guard. The 220 cooldown keeps falling during the 70-tick
        // stun and tickStunned leaves it alone, so about 150 ticks remain when the stun ends.
        enter(SporeWardenEntity.Action.STUNNED);
        shieldCooldown = 220;
        level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, boss.getX(), boss.getY() + 2.8,
                boss.getZ(), 40, 1.4, 0.8, 1.4, 0.12);
    }

    // Any living entity coming down onto the boss with a mace counts, mobs included.
    private boolean isSmashThreat(LivingEntity e) {
        if (!e.isAlive() || e == boss || !e.getMainHandItem().is(Items.MACE)) {
            return false;
        }
        if (e instanceof Player p && (p.isCreative() || p.isSpectator())) {
            return false;
        }
        // Attackers on the ground, gliding or in water never count.
        if (e.onGround() || e.isFallFlying() || e.isInWater()) {
            return false;
        }
        // Height measured from the boss's mid-height, not its feet.
        double dy = e.getY() - (boss.getY() + boss.getBbHeight() * 0.5);
        // Only attackers above the boss's midpoint count.
        if (dy < 0.4) {
            return false;
        }
        // Falling means more than 1.5 blocks of fall distance or a downward speed above 0.3.
        boolean falling = e.fallDistance > 1.5 || e.getDeltaMovement().y < -0.3;
        // The allowed horizontal reach grows with height. At 6 blocks above the midpoint it is 4.2
        // + 2.4 = 6.6, and the attacker counts even if not falling because dy > 4. At 2 blocks the
        // reach is 5.0 and the attacker must be falling.
        return horizontalDistance(e) < 4.2 + dy * 0.4 && (falling || dy > 4.0);
    }

    // The search box reaches 18 blocks above the boss.
    private @Nullable LivingEntity incomingSmash(ServerLevel level) {
        // The box is only a coarse filter; isSmashThreat's distance test from the boss centre is
        // usually tighter.
        var box = boss.getBoundingBox().inflate(7.5, 0, 7.5).expandTowards(0, 18, 0);
        // Only the first match is returned, so at most one smasher is bounced per check, in
        // whatever order the query gives.
        for (var e : level.getEntitiesOfClass(LivingEntity.class, box, this::isSmashThreat)) {
            return e;
        }
        return null;
    }

    // Launches the smasher away and up, with slow falling, poison and nausea.
    private void bounceSmasher(ServerLevel level, LivingEntity smasher) {
        // The 50-tick lockout stops the same launched entity from being bounced again while it is
        // still overhead.
        bounceCooldown = 50;
        // Clearing the accumulated fall distance also makes isSmashThreat's fallDistance test fail
        // until the entity falls again.
        smasher.resetFallDistance();
        // Horizontal direction from the boss to the smasher; +X when directly above.
        Vec3 away = smasher.position().subtract(boss.position()).multiply(1, 0, 1);
        // Guards against normalizing a near-zero vector when the smasher is straight above.
        Vec3 dir = away.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : away.normalize();
        smasher.setDeltaMovement(dir.x * 1.35, 0.85, dir.z * 1.35);
        smasher.syncVelocity = true;
        smasher.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 70, 0));
        smasher.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0));
        smasher.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 80, 0));
        // Six points of indirect magic damage, on top of the launch and effects.
        smasher.hurtServer(level, boss.damageSources().indirectMagic(boss, boss), 6.0f);

        // Effects play at the top of the cap.
        var capTop = boss.position().add(0, 4.4, 0);
        level.playSound(null, capTop.x, capTop.y, capTop.z,
                SporeWarden.SHIELD_BOUNCE.get(), boss.getSoundSource(), 2.2f, 0.9f);
        level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, capTop.x, capTop.y, capTop.z,
                36, 1.8, 0.4, 1.8, 0.15);
    }

    private void chase(@Nullable LivingEntity target) {
        if (target == null) {
            return;
        }
        // Priority runs top to bottom: snipe shield, slam, stomp, burst, roar, random shield. The
        // first option that matches enters its state and ends the tick.
        boss.getLookControl().setLookAt(target, 30.0f, 30.0f);

        double dist = horizontalDistance(target);
        // Signed height of the target relative to the boss.
        double above = target.getY() - boss.getY();
        boolean p2 = phaseTwo();

        // Pre-decrement gives a repath every 10 chasing ticks; the counter does not move during
        // attacks.
        if (--repathTicks <= 0) {
            repathTicks = 10;
            // Phase 2 chases faster.
            boss.getNavigation().moveTo(target, p2 ? 1.15 : 1.0);
        }

        var random = boss.getRandom();
        // Shield up shortly after being sniped from range.
        if (boss.tickCount - boss.lastSniped < 30 && dist > 10.0 && shieldCooldown <= 0) {
            enter(SporeWardenEntity.Action.CAP_SHIELD);
            return;
        }
        // The slam has no random roll. It starts on the first tick the target is within 6.8 blocks
        // horizontally and 3.5 blocks up or down.
        if (dist <= 6.8 && meleeCooldown <= 0 && Math.abs(above) <= 3.5) {
            enter(SporeWardenEntity.Action.SLAM);
            return;
        }
        // A 1-in-12 roll per eligible tick, so the stomp follows about 12 ticks on average once
        // its cooldown is up.
        if (dist <= 16.0 && stompCooldown <= 0 && random.nextInt(12) == 0) {
            enter(SporeWardenEntity.Action.ROOT_STOMP);
            return;
        }
        if (dist <= 13.5 && burstCooldown <= 0 && random.nextInt(14) == 0) {
            enter(SporeWardenEntity.Action.SPORE_BURST);
            return;
        }
        // Only positive height counts here; a target far below does not make the boss roar unless
        // it is also beyond 11 blocks.
        if ((dist > 11.0 || above > 3.5) && roarCooldown <= 0 && random.nextInt(16) == 0) {
            enter(SporeWardenEntity.Action.ROAR);
            return;
        }
        // Occasional shield when the target is not right next to the boss.
        if (shieldCooldown <= 0 && dist > 4.0 && random.nextInt(p2 ? 75 : 95) == 0) {
            enter(SporeWardenEntity.Action.CAP_SHIELD);
        }
    }

    private void tickSlam(ServerLevel level, @Nullable LivingEntity target) {
        // Turning stops three ticks before the hit, so the swing direction is locked from tick 13.
        if (target != null && stateTicks < SLAM_HIT - 3) {
            faceTarget(target, 8.0f);
        }
        if (stateTicks == 6) {
            playSound(level, SporeWarden.STEP.get(), 2.0f, 0.65f);
        }
        if (stateTicks == SLAM_HIT) {
            var impact = boss.ahead(3.6, 0, 0);
            playSound(level, SporeWarden.SLAM.get(), 3.0f, 0.75f);
            playSound(level, SporeWarden.ROOT_RISE.get(), 2.0f, 0.85f);
            var g = groundBelow(level, impact, 3);
            // With no ground within 3 blocks of the impact point, the particles use the impact
            // height.
            double gy = g != null ? g.getY() + 1.0 : impact.y;
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                            Blocks.MYCELIUM.defaultBlockState()),
                    impact.x, gy + 0.1, impact.z, 35, 1.1, 0.2, 1.1, 0.18);
            level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, impact.x, gy + 0.3,
                    impact.z, 24, 1.2, 0.4, 1.2, 0.1);

            // A zero-size box at the impact point, widened 2.6 blocks each way and raised 3.8
            // blocks.
            for (var e : victims(level, new AABB(impact, impact).inflate(2.6, 0, 2.6)
                    .expandTowards(0, 3.8, 0))) {
                // A blocking victim takes half, for example 18 becomes 9 in phase two.
                float damage = phaseTwo() ? 18.0f : 15.0f;
                // A blocking shield is disabled and the hit lands at half damage.
                if (breakShield(level, e)) {
                    damage *= 0.5f;
                }
                // Knockback applies only if the damage was accepted.
                if (e.hurtServer(level, boss.damageSources().mobAttack(boss), damage)) {
                    e.push(0, 0.45, 0);
                    e.syncVelocity = true;
                }
            }

            // Roots erupt in a line along the facing; Phase 2 fans three lanes.
            float[] angles = phaseTwo() ? new float[] {-24, 0, 24} : new float[] {0};
            // Phase one queues 5 roots in one lane; phase two queues 7 in each of 3 lanes, 21 in
            // all.
            int count = phaseTwo() ? 7 : 5;
            for (float ang : angles) {
                var dir = Vec3.directionFromRotation(0, boss.yBodyRot + ang);
                for (int i = 0; i < count; i++) {
                    // Phase one roots stand 4.8, 6.5, 8.2, 9.9 and 11.6 blocks out. They erupt at
                    // +2, +4, … +10 ticks, so the line ripples outward, and all lanes keep the
                    // same timing.
                    var p = boss.position().add(dir.scale(4.8 + i * 1.7));
                    pendingRoots.add(new PendingRoot(p, boss.tickCount + 2 + i * 2,
                            phaseTwo() ? 11.0f : 9.0f, false));
                }
            }
        }
        if (stateTicks >= SLAM_LEN) {
            // Cooldowns are set only on exit, so they count from the end of the attack.
            meleeCooldown = phaseTwo() ? 22 : 34;
            enter(SporeWardenEntity.Action.NONE);
        }
    }

    private void tickStomp(ServerLevel level, @Nullable LivingEntity target) {
        // Facing stops four ticks before the hit, at tick 13.
        if (target != null && stateTicks < STOMP_HIT - 4) {
            faceTarget(target, 6.0f);
        }
        if (stateTicks == 6) {
            // Wind-up sound.
            playSound(level, SporeWarden.STEP.get(), 2.2f, 0.55f);
        }
        if (stateTicks == STOMP_HIT) {
            playSound(level, SporeWarden.STOMP.get(), 3.0f, 0.7f);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                            Blocks.DIRT.defaultBlockState()),
                    boss.getX(), boss.getY() + 0.1, boss.getZ(), 40, 2.2, 0.2, 2.2, 0.2);

            for (var e : victims(level, boss.getBoundingBox().inflate(5.8, 0.5, 5.8))) {
                // The box query is square; this 6.2-block circle from the boss centre trims its
                // corners.
                if (horizontalDistance(e) <= 6.2
                        && e.hurtServer(level, boss.damageSources().mobAttack(boss),
                        phaseTwo() ? 14.0f : 11.0f)) {
                    var away = e.position().subtract(boss.position()).multiply(1, 0, 1);
                    var dir = away.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : away.normalize();
                    e.push(dir.x * 0.9, 0.55, dir.z * 0.9);
                    e.syncVelocity = true;
                }
            }

            // Every nearby player gets a root under them: a snare in Phase 2,
            // a spike in Phase 1.
            for (var p : level.getEntitiesOfClass(Player.class,
                    boss.getBoundingBox().inflate(18.0),
                    pl -> pl.isAlive() && !pl.isCreative() && !pl.isSpectator())) {
                var g = groundBelow(level, p.position(), 4);
                if (g == null) {
                    continue;
                }
                var base = new Vec3(p.getX(), g.getY() + 1.0, p.getZ());
                if (phaseTwo()) {
                    RootSnare.spawnSnare(level, boss, base, 8.0f, 12);
                } else {
                    RootSnare.spawnSpike(level, boss, base, 9.0f);
                }
            }

            // Sprout spore shrooms around the boss, capped at 5 in Phase 2 and
            // 3 in Phase 1.
            int maxShrooms = phaseTwo() ? 5 : 3;
            // Only living shrooms owned by this boss within 28 blocks count toward the cap.
            int alive = level.getEntitiesOfClass(SporeShroom.class,
                    boss.getBoundingBox().inflate(28.0),
                    s -> s.isAlive() && s.belongsTo(boss)).size();
            int toSpawn = phaseTwo() ? 2 : 1;
            // Example in phase two with 4 alive: the first sprout passes because 4 < 5, then the
            // loop stops because 5 < 5 fails, so only one spawns.
            for (int i = 0; i < toSpawn && alive + i < maxShrooms; i++) {
                double ang = boss.getRandom().nextDouble() * Math.PI * 2;
                // Sprout points lie on a ring 5.5 to 10 blocks out, at the boss's own height.
                double r = 5.5 + boss.getRandom().nextDouble() * 4.5;
                var at = boss.position().add(Math.cos(ang) * r, 0, Math.sin(ang) * r);
                SporeShroom.sproutNear(level, boss, at);
            }
        }
        if (stateTicks >= STOMP_LEN) {
            stompCooldown = phaseTwo() ? 105 : 150;
            enter(SporeWardenEntity.Action.NONE);
        }
    }

    private void tickBurst(ServerLevel level, @Nullable LivingEntity target) {
        if (target != null && stateTicks < BURST_HIT) {
            faceTarget(target, 6.0f);
        }
        if (stateTicks == 10) {
            playSound(level, SporeWarden.SPORE_BURST.get(), 2.2f, 0.7f);
        }
        if (stateTicks == BURST_HIT) {
            var origin = boss.ahead(0.8, 0, 3.6);
            playSound(level, SporeWarden.ORB_POP.get(), 2.6f, 0.75f);
            level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, origin.x, origin.y, origin.z,
                    60, 1.5, 0.8, 1.5, 0.15);

            int count = phaseTwo() ? 6 : 4;
            // The yaw is in radians in the x-z plane, with x from cosine and z from sine. The
            // fallback turns body yaw into the same form by adding 90 degrees.
            float baseYaw = target != null
                    ? (float) Math.atan2(target.getZ() - origin.z, target.getX() - origin.x)
                    : (float) Math.toRadians(boss.yBodyRot + 90.0f);
            for (int i = 0; i < count; i++) {
                // Orbs are spread evenly over a full circle centred on baseYaw. With 4 orbs the
                // offsets are -135, -45, 45 and 135 degrees, so for even counts the target sits
                // between two orbs.
                double ang = baseYaw + (i - (count - 1) * 0.5) * (Math.PI * 2 / count);
                // Odd-index orbs fly faster and higher: 0.66 across and 0.42 up, against 0.52 and
                // 0.32.
                double speed = 0.52 + (i % 2) * 0.14;
                SporeOrb.spawn(level, boss, origin,
                        new Vec3(Math.cos(ang) * speed, 0.32 + (i % 2) * 0.10, Math.sin(ang) * speed),
                        phaseTwo() ? 12.0f : 10.0f, 2);
            }
        }
        if (stateTicks >= BURST_LEN) {
            burstCooldown = phaseTwo() ? 110 : 155;
            enter(SporeWardenEntity.Action.NONE);
        }
    }

    // Roar: a volley of spore orbs at nearby players; owned shrooms pulse along.
    private void tickRoar(ServerLevel level, @Nullable LivingEntity target) {
        if (target != null && stateTicks < ROAR_PEAK) {
            faceTarget(target, 8.0f);
        }
        if (stateTicks == ROAR_PEAK) {
            SporeWarden.roar(level, boss.getX(), boss.getY() + 3.8, boss.getZ(), 5.0f, 0.85f);
            var mouth = boss.ahead(1.2, 0, 3.2);
            level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, mouth.x, mouth.y, mouth.z,
                    40, 1.2, 0.6, 1.2, 0.12);

            List<Player> players = level.getEntitiesOfClass(Player.class,
                    boss.getBoundingBox().inflate(36.0),
                    p -> p.isAlive() && !p.isCreative() && !p.isSpectator());
            // Orbs cycle through the listed players by i % size. With no players they fall back to
            // the target, which may be null.
            int orbs = phaseTwo() ? 4 : 3;
            for (int i = 0; i < orbs; i++) {
                LivingEntity dest = !players.isEmpty()
                        ? players.get(i % players.size()) : target;
                Vec3 vel;
                if (dest != null) {
                    // Targets are picked round-robin; speed and arc grow with distance.
                    var diff = dest.position().add(0, 1.0, 0).subtract(mouth);
                    // The 2-block floor keeps speed and arc from collapsing for very close
                    // targets.
                    double dist = Math.max(2.0, Math.sqrt(diff.x * diff.x + diff.z * diff.z));
                    // Fan the volley so the orbs land as a spread rather than one
                    // stacked shot.
                    double spread = (i - (orbs - 1) * 0.5) * 0.14;
                    double yaw = Math.atan2(diff.z, diff.x) + spread;
                    // Example: at 10 blocks the speed is 0.55 + 0.35 = 0.9. The 1.15 cap is
                    // reached at about 14.5 blocks, and lift is capped at 0.85.
                    double spd = Math.min(1.15, dist * 0.055 + 0.35);
                    vel = new Vec3(Math.cos(yaw) * spd,
                            Math.min(0.85, 0.25 + diff.y * 0.04 + dist * 0.015),
                            Math.sin(yaw) * spd);
                } else {
                    // With no destination the fan is centred on i = 1, so four orbs spread -0.4 to
                    // 0.8 radians off the facing, leaning to one side.
                    double yaw = Math.toRadians(boss.yBodyRot + 90.0f) + (i - 1) * 0.4;
                    vel = new Vec3(Math.cos(yaw) * 0.6, 0.45, Math.sin(yaw) * 0.6);
                }
                SporeOrb.spawn(level, boss, mouth, vel,
                        phaseTwo() ? 11.5f : 9.5f, 2);
            }
            // Owned shrooms nearby pulse with the roar.
            for (var shroom : level.getEntitiesOfClass(SporeShroom.class,
                    boss.getBoundingBox().inflate(24.0), s -> s.isAlive() && s.belongsTo(boss))) {
                shroom.pulseBurst(level);
            }
            if (phaseTwo()) {
                // Phase two alone sets boss.sporefallTicks to 140 on each roar.
                boss.sporefallTicks = 140;
            }
        }
        if (stateTicks >= ROAR_LEN) {
            roarCooldown = phaseTwo() ? 140 : 190;
            enter(SporeWardenEntity.Action.NONE);
        }
    }

    private void tickShield(ServerLevel level, @Nullable LivingEntity target) {
        // Periodic re-faces keep the shield turned toward the target.
        if (target != null && stateTicks % 10 == 0) {
            faceTarget(target, 6.0f);
        }
        if (stateTicks % 12 == 0) {
            level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, boss.getX(), boss.getY() + 2.8,
                    boss.getZ(), 10, 1.6, 0.6, 1.6, 0.02);
        }
        if (stateTicks >= SHIELD_LEN) {
            // Set only when the shield runs out on its own; a cracked shield takes crackShield's
            // 220 instead.
            shieldCooldown = phaseTwo() ? 180 : 240;
            enter(SporeWardenEntity.Action.NONE);
        }
    }

    private void tickStunned() {
        // The level comes from the boss because this handler is dispatched without one.
        if (stateTicks % 10 == 0 && boss.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.ANGRY_VILLAGER, boss.getX(),
                    boss.getY() + 4.8, boss.getZ(), 4, 0.6, 0.2, 0.6, 0.02);
        }
        if (stateTicks >= STUN_LEN) {
            // A short melee delay, so the boss cannot slam on the first tick after a stun.
            meleeCooldown = 25;
            enter(SporeWardenEntity.Action.NONE);
        }
    }

    private void tickPhaseShift(ServerLevel level) {
        if (stateTicks == 1) {
            playSound(level, SporeWarden.STOMP.get(), 2.4f, 0.6f);
        }
        // Particles fall on ticks 8, 12, 16, 20 and 24, building up to the burst.
        if (stateTicks > 6 && stateTicks < PHASE_SHIFT_BURST && stateTicks % 4 == 0) {
            level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, boss.getX(), boss.getY() + 3.2,
                    boss.getZ(), 18, 1.8, 1.2, 1.8, 0.05);
        }
        if (stateTicks == PHASE_SHIFT_BURST) {
            // From here phaseTwo() is true, so the rest of the shift and every later attack use
            // phase-two values.
            boss.enterPhaseTwo(level);
        }
        if (stateTicks >= PHASE_SHIFT_LEN) {
            // Only melee and roar are reset; the other cooldowns keep counting from where they
            // were.
            meleeCooldown = 20;
            roarCooldown = 40;
            enter(SporeWardenEntity.Action.NONE);
        }
    }

    // --- Spike eruptions ---

    // Queued roots erupt once their tick is reached.
    private void tickRoots(ServerLevel level) {
        // The explicit iterator lets due entries be removed while the list is walked.
        var it = pendingRoots.iterator();
        while (it.hasNext()) {
            var r = it.next();
            // Entries not yet due stay queued. Order does not matter because each entry is checked
            // on its own.
            if (boss.tickCount < r.at()) {
                continue;
            }
            // A due root is removed before the ground check, so one with no ground is dropped, not
            // retried.
            it.remove();
            BlockPos ground = groundBelow(level, r.pos(), 4);
            if (ground == null) {
                continue;
            }
            var base = new Vec3(r.pos().x, ground.getY() + 1.0, r.pos().z);
            if (r.snare()) {
                RootSnare.spawnSnare(level, boss, base, r.damage(), 12);
            } else {
                RootSnare.spawnSpike(level, boss, base, r.damage());
            }
        }
    }

    // Scans down from range blocks above p for a solid block with open space on top.
    static @Nullable BlockPos groundBelow(ServerLevel level, Vec3 p, int range) {
        // Example: range 3 from y 64.5 starts at block 67 and checks 7 blocks, 67 down to 61. The
        // first hit from the top wins, so under an overhang the higher surface is returned.
        var m = BlockPos.containing(p.x, p.y + range, p.z).mutable();
        for (int i = 0; i <= range * 2; i++) {
            var state = level.getBlockState(m);
            if (!state.getCollisionShape(level, m).isEmpty()
                    && level.getBlockState(m.above()).getCollisionShape(level, m.above()).isEmpty()) {
                // An immutable copy is returned because m keeps moving.
                return m.immutable();
            }
            m.move(0, -1, 0);
        }
        return null;
    }

    // --- Helpers ---

    private boolean breakShield(ServerLevel level, LivingEntity e) {
        // Returns true whenever the victim was blocking with an item, even one without a
        // BLOCKS_ATTACKS component; in that case only the use is stopped.
        if (!e.isBlocking()) {
            return false;
        }
        var shield = e.getItemBlockingWith();
        if (shield == null) {
            return false;
        }
        var blocks = shield.get(DataComponents.BLOCKS_ATTACKS);
        if (blocks != null) {
            blocks.disable(level, e, 5.0f, shield);
        }
        e.stopUsingItem();
        return true;
    }

    private List<LivingEntity> victims(ServerLevel level, AABB box) {
        // Other mobs are hit too. Any SporeWardenEntity and every SporeShroom, owned or not, is
        // spared.
        return level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != boss && e.isAlive()
                        && !(e instanceof SporeWardenEntity)
                        && !(e instanceof SporeShroom)
                        && !(e instanceof Player p && (p.isCreative() || p.isSpectator())));
    }

    private boolean isValidTarget(@Nullable LivingEntity target) {
        if (target == null || !target.isAlive()) {
            return false;
        }
        if (target instanceof Player p && (p.isCreative() || p.isSpectator())) {
            return false;
        }
        // Compared squared to avoid a square root. This is full 3D distance, unlike
        // horizontalDistance.
        return boss.distanceToSqr(target) < 128.0 * 128.0;
    }

    /**
     * Height is ignored; every range check in chase and the stomp uses this flat distance.
     */
    private double horizontalDistance(LivingEntity target) {
        double dx = target.getX() - boss.getX();
        double dz = target.getZ() - boss.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private void faceTarget(LivingEntity target, float maxTurn) {
        // Subtracting 90 degrees turns the atan2 angle into Minecraft yaw, where 0 faces +Z. A
        // target straight along +Z gives 90 - 90 = 0.
        float yaw = (float) (Mth.atan2(target.getZ() - boss.getZ(),
                target.getX() - boss.getX()) * Mth.RAD_TO_DEG) - 90.0f;
        // approachDegrees wraps across ±180 and turns at most maxTurn degrees per call.
        float next = Mth.approachDegrees(boss.getYRot(), yaw, maxTurn);
        boss.setYRot(next);
        // Body and head get the same yaw so code that reads yBodyRot, like the slam lanes and the
        // burst fallback, uses the new facing.
        boss.yBodyRot = next;
        boss.yHeadRot = next;
    }

    private void playSound(ServerLevel level, SoundEvent sound, float volume, float pitch) {
        // A null player sends the sound to everyone nearby, played 2.8 blocks above the boss's
        // feet.
        level.playSound(null, boss.getX(), boss.getY() + 2.8, boss.getZ(),
                sound, boss.getSoundSource(), volume, pitch);
    }
}
