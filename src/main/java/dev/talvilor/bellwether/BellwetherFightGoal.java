/*
 * Runs the boss's whole fight from one goal that claims movement, looking and jumping and updates
 * every tick on the server. Each tick it counts down four attack cooldowns, lets a pending phase
 * shift override the current state, then dispatches on the Action: the idle chase picks the next
 * attack, and each attack handler times sounds, hits and effects off stateTicks before returning
 * to NONE and arming its cooldown. All state changes go through enter, which resets the counter
 * and mirrors the action onto the boss. Phase two shortens cooldowns and stuns, raises damage and
 * speed, chains charges and unlocks moths.
 */
package dev.talvilor.bellwether;

import dev.talvilor.bellwether.BellwetherEntity.Action;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Bellwether's whole combat brain: it paces toward its target, picks between
 * short-range gore, a winding-up charge, a bell toll and a wave of soul moths,
 * and runs the attack state machine, including the phase-two shift. Attack
 * availability is cooldown based, checked in a fixed order each tick.
 */
final class BellwetherFightGoal extends Goal {
    private static final int GORE_LENGTH = 20;
    private static final int GORE_HIT = 11;
    private static final int WINDUP_LENGTH = 24;
    private static final int WINDUP_LENGTH_CHAINED = 14;
    /**
     * In phase one, 0.5 blocks per tick covers at most about 22 blocks in 44 ticks, so the tick
     * limit ends the charge; phase two's 0.6 reaches 24 blocks after about 40 ticks.
     */
    private static final int CHARGE_MAX_TICKS = 44;
    private static final double CHARGE_MAX_DISTANCE = 24.0;
    private static final int STUN_LENGTH = 50;
    private static final int TOLL_LENGTH = 40;
    /**
     * The second strike, ten ticks after the first, happens only in phase two.
     */
    private static final int TOLL_STRIKE = 26;
    private static final int TOLL_SECOND_STRIKE = 36;
    private static final int MOTHS_LENGTH = 40;
    private static final int PHASE_SHIFT_LENGTH = 60;
    private static final int PHASE_SHIFT_CRACK = 30;

    private final BellwetherEntity boss;
    /**
     * Entity ids hurt in the current charge leg, so each victim is damaged once per leg; cleared
     * at every launch, so chained legs can hit again.
     */
    private final Set<Integer> chargeHits = new HashSet<>();

    private Action state = Action.NONE;
    private int stateTicks;
    /**
     * Cooldowns tick down in every state, attacks included; an attack is eligible at or below
     * zero, and these starting values delay each one's first use.
     */
    private int goreCooldown = 10;
    private int chargeCooldown = 80;
    private int tollCooldown = 60;
    private int mothCooldown = 60;
    private int windupLength = WINDUP_LENGTH;
    /**
     * Follow-up charges still owed in the current chain: 1 in phase two, 0 in phase one.
     */
    private int chainedCharges;
    /**
     * Starts at 0, so the first chase requests a path at once.
     */
    private int repathTicks;
    private Vec3 chargeDir = Vec3.ZERO;
    private Vec3 chargeStart = Vec3.ZERO;

    BellwetherFightGoal(BellwetherEntity boss) {
        this.boss = boss;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        // Stays active while a shift waits, while an attack is running even if the target is lost,
        // or while the target is valid.
        return boss.isAlive()
                && (boss.phaseShiftPending
                        || state != Action.NONE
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
        // Once the boss is dead the reset is skipped, leaving its last action on the entity.
        if (boss.isAlive()) {
            enter(Action.NONE);
        }
    }

    @Override
    public void tick() {
        if (!(boss.level() instanceof ServerLevel level)) {
            return;
        }
        goreCooldown--;
        chargeCooldown--;
        tollCooldown--;
        mothCooldown--;

        // A pending shift interrupts any other state, even mid-charge, clearing the flag as it
        // starts.
        if (boss.phaseShiftPending && state != Action.PHASE_SHIFT) {
            boss.phaseShiftPending = false;
            enter(Action.PHASE_SHIFT);
        }
        // Counted after enter, so a newly entered state's handler first sees 1; the stun and shift
        // handlers play their opening sound on tick 1.
        stateTicks++;

        LivingEntity target = boss.getTarget();
        // Handlers accept a null target and keep running their timeline without aiming.
        if (!isValidTarget(target)) {
            target = null;
        }
        switch (state) {
            case NONE -> chase(target);
            case GORE -> tickGore(level, target);
            case CHARGE_WINDUP -> tickWindup(level, target);
            case CHARGE -> tickCharge(level, target);
            case STUNNED -> tickStunned(level);
            case TOLL -> tickToll(level, target);
            case MOTHS -> tickMoths(level, target);
            case PHASE_SHIFT -> tickPhaseShift(level);
            default -> {}
        }
    }

    private boolean phaseTwo() {
        return boss.getPhase() >= 2;
    }

    private void enter(Action next) {
        state = next;
        stateTicks = 0;
        boss.setAction(next);
        if (next != Action.NONE) {
            // Stopping the navigator keeps it from fighting the rotation and velocity the attack
            // handlers set.
            boss.getNavigation().stop();
        }
    }

    private void chase(@Nullable LivingEntity target) {
        if (target == null) {
            return;
        }
        boss.getLookControl().setLookAt(target, 30.0f, 30.0f);
        double dist = horizontalDistance(target);
        boolean p2 = phaseTwo();

        // Checks run gore, toll, moths, charge; the first that passes starts. Gore needs under 5.4
        // blocks flat, a 120-degree front cone and under 3 blocks of height difference.
        if (goreCooldown <= 0
                && dist < 5.4
                && isInFront(target, 60.0f)
                && Math.abs(target.getY() - boss.getY()) < 3.0) {
            enter(Action.GORE);
            return;
        }
        // Once eligible, a 1-in-20 roll per tick (1 in 12 in phase two) means a toll usually
        // starts within about 20 ticks.
        if (tollCooldown <= 0
                && dist < 12.0
                && boss.getRandom().nextInt(p2 ? 12 : 20) == 0) {
            enter(Action.TOLL);
            return;
        }
        if (p2
                && mothCooldown <= 0
                && dist > 4.0
                && boss.getRandom().nextInt(25) == 0) {
            enter(Action.MOTHS);
            return;
        }
        if (chargeCooldown <= 0
                && dist > 7.0
                && dist < 28.0
                && boss.getSensing().hasLineOfSight(target)
                && boss.getRandom().nextInt(20) == 0) {
            // The windup is reset to full because an earlier chain may have left the short length.
            chainedCharges = p2 ? 1 : 0;
            windupLength = WINDUP_LENGTH;
            enter(Action.CHARGE_WINDUP);
            return;
        }

        // Within 4 blocks the boss stands and turns at most 8 degrees per tick; farther away it
        // repaths every 8 ticks.
        if (dist < 4.0) {
            boss.getNavigation().stop();
            faceTarget(target, 8.0f);
        } else if (--repathTicks <= 0) {
            repathTicks = 8;
            boss.getNavigation()
                    .moveTo(target, 1.0);
        }
    }

    private void tickGore(ServerLevel level, @Nullable LivingEntity target) {
        // Aim follows only through tick 8, so the heading is locked two ticks before the tick-11
        // hit.
        if (target != null && stateTicks < GORE_HIT - 2) {
            faceTarget(target, 12.0f);
        }
        if (stateTicks == GORE_HIT - 5) {
            playSound(level, Bellwether.GORE.get(), 2.0f, 0.9f);
        }
        if (stateTicks == GORE_HIT) {
            // The hit box is 4.2 by 3.4 by 4.2 blocks around the horn point; only victims whose
            // hurt succeeded are lifted.
            Vec3 horns = boss.modelToWorld(0.0, 30.0, -50.0);
            for (LivingEntity e : victims(
                    level,
                    new AABB(horns, horns)
                            .inflate(2.1, 1.7, 2.1))) {
                if (boss.doHurtTarget(level, e)) {
                    e.push(0.0, 0.45, 0.0);
                    e.syncVelocity = true;
                }
            }
        }
        if (stateTicks >= GORE_LENGTH) {
            goreCooldown = phaseTwo() ? 20 : 30;
            enter(Action.NONE);
        }
    }

    private void tickWindup(ServerLevel level, @Nullable LivingEntity target) {
        if (target != null) {
            faceTarget(target, 10.0f);
        }
        // Scrapes land on ticks 5 and 13, inside even the 14-tick chained windup; dust comes from
        // the block half a block below the hoof, skipped over air.
        if (stateTicks == 5 || stateTicks == 13) {
            playSound(level, Bellwether.SCRAPE.get(), 1.8f, 0.8f);
            Vec3 hoof = boss.modelToWorld(-9.0, 1.0, -10.0);
            BlockState ground = level.getBlockState(BlockPos.containing(hoof.x, hoof.y - 0.5, hoof.z));
            if (!ground.isAir()) {
                level.sendParticles(
                        new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        hoof.x,
                        hoof.y,
                        hoof.z,
                        12,
                        0.25,
                        0.05,
                        0.25,
                        0.15);
            }
        }
        if (stateTicks >= windupLength) {
            Vec3 dir = target != null
                    ? new Vec3(target.getX() - boss.getX(), 0.0, target.getZ() - boss.getZ())
                    : Vec3.directionFromRotation(0.0f, boss.getYRot());
            // A target almost straight above or below leaves a flat offset under 0.01 blocks that
            // cannot be normalized, so current yaw is used, as with no target.
            chargeDir = dir.lengthSqr() < 1.0e-4
                    ? Vec3.directionFromRotation(0.0f, boss.getYRot())
                    : dir.normalize();
            chargeDir = new Vec3(chargeDir.x, 0.0, chargeDir.z).normalize();
            chargeStart = boss.position();
            chargeHits.clear();
            playSound(level, Bellwether.CHARGE.get(), 3.0f, 0.75f);
            enter(Action.CHARGE);
        }
    }

    private void tickCharge(ServerLevel level, @Nullable LivingEntity target) {
        // Minecraft yaw 0 faces +Z: heading (0, 0, 1) gives atan2(1, 0) = 90 degrees, minus 90 =
        // 0. Rotation is forced every tick, so the charge cannot turn.
        float yaw = (float) (Mth.atan2(chargeDir.z, chargeDir.x) * Mth.RAD_TO_DEG) - 90.0f;
        setRotation(yaw);
        double speed = phaseTwo() ? 0.60 : 0.50;
        Vec3 motion = boss.getDeltaMovement();
        // Horizontal velocity is overwritten each tick; vertical is kept, so the boss still falls.
        boss.setDeltaMovement(chargeDir.x * speed, motion.y, chargeDir.z * speed);
        if (stateTicks % 5 == 0) {
            playSound(level, Bellwether.STEP.get(), 2.0f, 0.6f);
        }

        Vec3 horns = boss.modelToWorld(0.0, 26.0, -50.0);
        for (LivingEntity e : victims(
                level,
                new AABB(horns, horns)
                        .inflate(1.7, 1.5, 1.7))) {
            // add returns false for an id already present, short-circuiting the hurt call.
            if (chargeHits.add(e.getId())
                    && e.hurtServer(
                            level, boss.damageSources().mobAttack(boss), phaseTwo() ? 18.0f : 15.0f)) {
                e.push(chargeDir.x * 1.6, 0.6, chargeDir.z * 1.6);
                e.syncVelocity = true;
                playSound(level, Bellwether.IMPACT.get(), 1.4f, 1.2f);
            }
        }

        // Collisions in the first three ticks are ignored; a later one stuns the boss, drops any
        // owed chain legs and sets the long cooldown.
        if (stateTicks > 3 && boss.horizontalCollision) {
            playSound(level, Bellwether.IMPACT.get(), 3.0f, 0.7f);
            level.sendParticles(
                    Bellwether.BONE_SPLINTER.get(),
                    horns.x,
                    horns.y,
                    horns.z,
                    20,
                    0.6,
                    0.4,
                    0.6,
                    0.2);
            level.sendParticles(ParticleTypes.EXPLOSION, horns.x, horns.y, horns.z, 1, 0.0, 0.0, 0.0, 0.0);
            boss.setDeltaMovement(Vec3.ZERO);
            chargeCooldown = phaseTwo() ? 110 : 160;
            enter(Action.STUNNED);
            return;
        }
        double travelled = boss.position().subtract(chargeStart).horizontalDistance();
        if (stateTicks >= CHARGE_MAX_TICKS || travelled > CHARGE_MAX_DISTANCE) {
            // The cooldown waits until the chain ends; a lost target ends it early.
            if (chainedCharges > 0 && target != null) {
                chainedCharges--;
                windupLength = WINDUP_LENGTH_CHAINED;
                enter(Action.CHARGE_WINDUP);
            } else {
                chargeCooldown = phaseTwo() ? 110 : 160;
                enter(Action.NONE);
            }
        }
    }

    private void tickStunned(ServerLevel level) {
        if (stateTicks == 1) {
            playSound(level, Bellwether.RATTLE.get(), 2.0f, 0.8f);
        }
        if (stateTicks % 10 == 0) {
            Vec3 head = boss.modelToWorld(0.0, 44.0, -46.0);
            level.sendParticles(ParticleTypes.CRIT, head.x, head.y, head.z, 4, 0.5, 0.2, 0.5, 0.05);
        }
        // 50 ticks, or 36 in phase two.
        if (stateTicks >= (phaseTwo() ? 36 : STUN_LENGTH)) {
            enter(Action.NONE);
        }
    }

    private void tickToll(ServerLevel level, @Nullable LivingEntity target) {
        // Turns only for the first 9 ticks, rattling on tick 6, so the strike is not aimed at the
        // target's final position.
        if (target != null && stateTicks < TOLL_STRIKE - 16) {
            faceTarget(target, 8.0f);
        }
        if (stateTicks == TOLL_STRIKE - 20) {
            playSound(level, Bellwether.RATTLE.get(), 1.6f, 0.6f);
        }
        if (stateTicks == TOLL_STRIKE) {
            boss.playToll(1.0f);
            Vec3 bell = boss.bellCenter();
            level.sendParticles(ParticleTypes.SOUL, bell.x, bell.y, bell.z, 16, 0.3, 0.3, 0.3, 0.1);
            boss.spawnShockwave(level, phaseTwo() ? 16.0 : 14.0, phaseTwo() ? 12.0f : 10.0f, false);
        }
        if (phaseTwo() && stateTicks == TOLL_SECOND_STRIKE) {
            boss.playToll(0.7f);
            boss.spawnShockwave(level, 12.0, 10.0f, false);
        }
        if (stateTicks >= TOLL_LENGTH) {
            tollCooldown = phaseTwo() ? 100 : 140;
            enter(Action.NONE);
        }
    }

    private void tickMoths(ServerLevel level, @Nullable LivingEntity target) {
        if (target != null && stateTicks < 10) {
            faceTarget(target, 8.0f);
        }
        if (stateTicks == 8) {
            playSound(level, Bellwether.MOTH_FLUTTER.get(), 2.5f, 0.8f);
        }
        // Seven releases, ticks 12 to 30 every 3, each aimed at a random eligible player within 32
        // blocks; with none, the fight target, possibly null, is passed.
        if (stateTicks >= 12 && stateTicks <= 30 && stateTicks % 3 == 0) {
            List<Player> players = level.getEntitiesOfClass(
                    Player.class,
                    boss.getBoundingBox()
                            .inflate(32.0),
                    p -> p.isAlive() && !p.isCreative() && !p.isSpectator());
            LivingEntity mothTarget = players.isEmpty()
                    ? target
                    : players.get(boss.getRandom().nextInt(players.size()));
            boss.releaseMoth(level, mothTarget);
        }
        if (stateTicks >= MOTHS_LENGTH) {
            mothCooldown = 220;
            enter(Action.NONE);
        }
    }

    private void tickPhaseShift(ServerLevel level) {
        if (stateTicks == 1) {
            playSound(level, Bellwether.RATTLE.get(), 2.5f, 0.5f);
        }
        if (stateTicks == PHASE_SHIFT_CRACK) {
            boss.enterPhaseTwo(level);
        }
        if (stateTicks >= PHASE_SHIFT_LENGTH) {
            // Moths may return 40 ticks later and a long toll cooldown is cut to 80; gore and
            // charge cooldowns kept counting through the shift.
            mothCooldown = 40;
            tollCooldown = Math.min(tollCooldown, 80);
            enter(Action.NONE);
        }
    }

    private List<LivingEntity> victims(ServerLevel level, AABB box) {
        return level.getEntitiesOfClass(
                LivingEntity.class,
                box,
                e -> e != boss
                        && e.isAlive()
                        && !(e instanceof BellwetherEntity)
                        && (!(e instanceof Player p) || (!p.isCreative() && !p.isSpectator())));
    }

    private boolean isValidTarget(@Nullable LivingEntity target) {
        if (target == null || !target.isAlive()) {
            return false;
        }
        if (target instanceof Player p && (p.isCreative() || p.isSpectator())) {
            return false;
        }
        // Squared 3D distance against 48 squared (2304), unlike the flat distance chase uses.
        return boss.distanceToSqr(target) < 48.0 * 48.0;
    }

    private double horizontalDistance(LivingEntity target) {
        double dx = target.getX() - boss.getX();
        double dz = target.getZ() - boss.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private boolean isInFront(LivingEntity target, float maxAngle) {
        float yaw = (float) (Mth.atan2(target.getZ() - boss.getZ(), target.getX() - boss.getX()) * Mth.RAD_TO_DEG)
                - 90.0f;
        // wrapDegrees gives the shortest difference: body 350, bearing 20 gives 20 - 350 = -330,
        // wrapped to 30, in front for a 60-degree limit.
        return Math.abs(Mth.wrapDegrees(yaw - boss.yBodyRot)) < maxAngle;
    }

    private void faceTarget(LivingEntity target, float maxTurn) {
        float yaw = (float) (Mth.atan2(target.getZ() - boss.getZ(), target.getX() - boss.getX()) * Mth.RAD_TO_DEG)
                - 90.0f;
        // At most maxTurn degrees the shorter way round per call, so at 8 per tick a 90-degree
        // turn takes 12 ticks.
        setRotation(Mth.approachDegrees(boss.getYRot(), yaw, maxTurn));
    }

    private void setRotation(float yaw) {
        boss.setYRot(yaw);
        boss.yBodyRot = yaw;
        boss.yHeadRot = yaw;
    }

    private void playSound(ServerLevel level, SoundEvent sound, float volume, float pitch) {
        // A null player excludes no one from hearing it; the source sits 1.5 blocks above the
        // boss's feet.
        level.playSound(
                null, boss.getX(), boss.getY() + 1.5, boss.getZ(), sound, boss.getSoundSource(), volume, pitch);
    }
}
