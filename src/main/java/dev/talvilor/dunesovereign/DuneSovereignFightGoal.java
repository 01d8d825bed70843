/*
 * Runs the Dune Sovereign's fight as a tick-driven state machine. Each server tick, tick() counts
 * down every cooldown, may bounce a diving mace user, starts a pending phase shift, advances
 * stateTicks and hands off to the handler for the current Action. Each handler fires its sound or
 * effect on fixed ticks. When its length runs out it sets its own cooldown and returns to NONE
 * through enter(), which also mirrors the state onto the boss. The fight state is shared with the
 * boss through phaseShiftPending, lastSniped and getPhase(), and groundBoss() lets other code
 * force the grounded state.
 */
package dev.talvilor.dunesovereign;

import dev.talvilor.LongRangeHurtByTargetGoal;

import java.util.EnumSet;
import java.util.List;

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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Combat AI for the Dune Sovereign: chases its target, runs telegraphed attacks,
 * the grounded/rise cycle and the phase-two shift.
 */
final class DuneSovereignFightGoal extends Goal {
    // Attack timings in ticks: total length and the tick the effect lands.
    static final int SLAM_LEN = 28;
    static final int SLAM_HIT = 16;
    static final int FUNNEL_LEN = 32;
    static final int FUNNEL_SPAWN = 18;
    static final int RAIN_LEN = 36;
    static final int RAIN_CAST = 17;
    static final int VOLLEY_LEN = 26;
    static final int VOLLEY_FIRE = 13;
    /**
     * How long the boss stays grounded before rising: 130 ticks in phase one and a shorter 100
     * ticks in phase two.
     */
    static final int GROUNDED_P1 = 130;
    static final int GROUNDED_P2 = 100;
    static final int RISE_LEN = 30;
    static final int PHASE_SHIFT_LEN = 56;
    static final int PHASE_SHIFT_BURST = 27;

    private final DuneSovereignEntity boss;

    /**
     * Local copy of the boss's action; enter() keeps the two in step, and tick() dispatches on
     * this copy.
     */
    private DuneSovereignEntity.Action state = DuneSovereignEntity.Action.NONE;
    private int stateTicks;

    /**
     * Cooldowns count down by one every tick and can go negative, since only "<= 0" is ever
     * tested. These starting values delay each attack's first use after the goal is created.
     */
    private int meleeCooldown = 14;
    private int funnelCooldown = 80;
    private int rainCooldown = 105;
    private int volleyCooldown = 70;
    /**
     * Counts down inside chase() only; a new path is requested each time it reaches zero.
     */
    private int repathTicks;
    /** Anti mace-stomp: after bouncing a smasher there is a short quiet spell. */
    private int updraftCooldown;

    DuneSovereignFightGoal(DuneSovereignEntity boss) {
        this.boss = boss;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        // An action already in progress or a pending phase shift keeps the goal running without a
        // valid target, so a started attack or ritual always plays out to its end.
        return this.boss.isAlive()
                && (this.boss.phaseShiftPending || this.state != DuneSovereignEntity.Action.NONE || this.isValidTarget(this.boss.getTarget()));
    }

    @Override
    public boolean canContinueToUse() {
        return this.canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void stop() {
        // When the goal stops, a living boss drops back to NONE. A dead boss keeps whatever state
        // it had.
        this.boss.getNavigation().stop();
        if (this.boss.isAlive()) {
            this.enter(DuneSovereignEntity.Action.NONE);
        }
    }

    @Override
    public void tick() {
        if (!(this.boss.level() instanceof ServerLevel level)) {
            return;
        }

        // These decrement even mid-action, so a cooldown set when an action ends has been ticking
        // only since that end.
        this.meleeCooldown--;
        this.funnelCooldown--;
        this.rainCooldown--;
        this.volleyCooldown--;
        this.updraftCooldown--;

        // Anti mace-stomp: bounce a mace-wielder diving onto the boss clear of it.
        if (this.updraftCooldown <= 0 && this.state != DuneSovereignEntity.Action.PHASE_SHIFT
                && this.state != DuneSovereignEntity.Action.DYING
                && this.state != DuneSovereignEntity.Action.GROUNDED) {
            LivingEntity smasher = this.incomingSmash(level);
            if (smasher != null) {
                this.bounceSmasher(level, smasher);
            }
        }

        // The phase-shift ritual interrupts whatever the boss was doing.
        if (this.boss.phaseShiftPending && this.state != DuneSovereignEntity.Action.PHASE_SHIFT) {
            // The flag is cleared before entering, so the ritual starts once per request even
            // though the flag lives on the boss.
            this.boss.phaseShiftPending = false;
            this.enter(DuneSovereignEntity.Action.PHASE_SHIFT);
        }

        // Incremented after any enter() above, so a handler sees stateTicks == 1 on its first
        // tick. The "== 1" checks in tickRise and tickPhaseShift depend on this.
        this.stateTicks++;
        LivingEntity target = this.boss.getTarget();
        // An out-of-range or creative target becomes null for this tick. Handlers then aim with
        // body rotation or skip facing.
        if (!this.isValidTarget(target)) {
            target = null;
        }

        switch (this.state) {
            case NONE -> this.chase(target);
            case SLAM -> this.tickSlam(level, target);
            case FUNNEL_CAST -> this.tickFunnelCast(level, target);
            case GLASS_RAIN -> this.tickGlassRain(level, target);
            case SHARD_VOLLEY -> this.tickShardVolley(level, target);
            case GROUNDED -> this.tickGrounded(level);
            case RISE -> this.tickRise(level);
            case PHASE_SHIFT -> this.tickPhaseShift(level);
            default -> {
            }
        }
    }

    private boolean phaseTwo() {
        return this.boss.getPhase() >= 2;
    }

    /**
     * Resets the tick counter that every handler times itself against. Navigation is halted for
     * any real action so the boss stands while attacking; NONE leaves pathing to chase().
     */
    void enter(DuneSovereignEntity.Action next) {
        this.state = next;
        this.stateTicks = 0;
        this.boss.setAction(next);
        if (next != DuneSovereignEntity.Action.NONE) {
            this.boss.getNavigation().stop();
        }
    }

    /**
     * Knocks the boss into its grounded state with a crash of sound and sand,
     * unless it is dead, dying or shifting phase.
     */
    void groundBoss(ServerLevel level) {
        // Re-grounding an already grounded boss is allowed and restarts its grounded timer from
        // zero.
        if (!this.boss.isAlive() || this.state == DuneSovereignEntity.Action.PHASE_SHIFT
                || this.state == DuneSovereignEntity.Action.DYING) {
            return;
        }
        this.enter(DuneSovereignEntity.Action.GROUNDED);
        level.playSound(null, this.boss.getX(), this.boss.getY() + 1.5, this.boss.getZ(),
                DuneSovereign.GROUND_CRASH.get(), this.boss.getSoundSource(), 2.4F, 0.75F);
        level.playSound(null, this.boss.getX(), this.boss.getY() + 1.0, this.boss.getZ(),
                DuneSovereign.SAND_SHIFT.get(), this.boss.getSoundSource(), 2.2F, 0.78F);
        level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST,
                        Blocks.SAND.defaultBlockState()), this.boss.getX(), this.boss.getY() + 1.2,
                this.boss.getZ(), 45, 1.8, 0.5, 1.8, 0.12);
    }

    /** A mace-wielder in free fall high enough above the boss to mean a slam. */
    private boolean isSmashThreat(LivingEntity e) {
        if (!e.isAlive() || e == this.boss || !e.getMainHandItem().is(Items.MACE)) {
            return false;
        }
        if (e instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        if (e.onGround() || e.isFallFlying() || e.isInWater()) {
            return false;
        }
        // dy is measured from the boss's mid-height, not its feet. The entity must be at least 0.4
        // blocks above that to count.
        double dy = e.getY() - (this.boss.getY() + this.boss.getBbHeight() * 0.5);
        if (dy < 0.4) {
            return false;
        }
        boolean falling = e.fallDistance > 1.5 || e.getDeltaMovement().y < -0.3;
        // The allowed horizontal reach grows with height. At dy = 5 the limit is 4.5 + 5 × 0.4 =
        // 6.5 blocks. Anything more than 4 blocks up qualifies even when not yet falling fast.
        return this.horizontalDistance(e) < 4.5 + dy * 0.4 && (falling || dy > 4.0);
    }

    private @Nullable LivingEntity incomingSmash(ServerLevel level) {
        // The search box reaches 7.5 blocks out on each side and 18 blocks above the boss's top.
        // Only the first match is used, so at most one smasher is bounced per tick.
        AABB box = this.boss.getBoundingBox().inflate(7.5, 0.0, 7.5).expandTowards(0.0, 18.0, 0.0);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, this::isSmashThreat)) {
            return e;
        }
        return null;
    }

    /** Throws the smasher up and away with slow falling and a little magic damage. */
    private void bounceSmasher(ServerLevel level, LivingEntity smasher) {
        // The 50-tick quiet spell is set first. Further divers within that time are not checked.
        this.updraftCooldown = 50;
        // Clearing the fall distance drops whatever the dive had built up before the entity is
        // launched upward.
        smasher.resetFallDistance();
        Vec3 away = smasher.position().subtract(this.boss.position()).multiply(1.0, 0.0, 1.0);
        // An entity directly above gives a near-zero horizontal vector, which cannot be
        // normalized. It is pushed along +X instead.
        Vec3 dir = away.lengthSqr() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : away.normalize();
        smasher.setDeltaMovement(dir.x * 1.25, 0.85, dir.z * 1.25);
        smasher.syncVelocity = true;
        smasher.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0));
        smasher.hurtServer(level, this.boss.damageSources().indirectMagic(this.boss, this.boss), 6.0F);
        Vec3 top = this.boss.position().add(0.0, 4.6, 0.0);
        level.playSound(null, top.x, top.y, top.z, DuneSovereign.FUNNEL_CAST.get(),
                this.boss.getSoundSource(), 2.0F, 1.25F);
        level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST,
                        Blocks.SAND.defaultBlockState()), top.x, top.y, top.z, 32, 1.6, 0.6, 1.6, 0.14);
    }

    // --- Default behavior -------------------------------------------------------------

    private void chase(@Nullable LivingEntity target) {
        // With no valid target the boss neither moves nor picks an attack.
        if (target == null) {
            return;
        }
        this.boss.getLookControl().setLookAt(target, 30.0F, 30.0F);
        double dist = this.horizontalDistance(target);
        double above = target.getY() - this.boss.getY();
        boolean p2 = this.phaseTwo();
        RandomSource random = this.boss.getRandom();

        // Repaths every 10 ticks, moving faster in phase two (speed 1.18 against 1.0).
        if (--this.repathTicks <= 0) {
            this.repathTicks = 10;
            LongRangeHurtByTargetGoal.approach(this.boss, target, p2 ? 1.18 : 1.0);
        }

        // Recently sniped from range: answer with a shard volley.
        if (this.boss.tickCount - this.boss.lastSniped < 30 && dist > 10.0 && this.volleyCooldown <= 0) {
            this.enter(DuneSovereignEntity.Action.SHARD_VOLLEY);
            return;
        }

        // Choices are tried in a fixed order, and at most one action starts per tick. Slam needs
        // no dice roll. The others each have a 1-in-14 or 1-in-15 chance per eligible tick, so a
        // ready attack waits a random number of ticks.
        if (dist <= 5.6 && this.meleeCooldown <= 0 && Math.abs(above) <= 3.5) {
            this.enter(DuneSovereignEntity.Action.SLAM);
        } else if (dist <= 20.0 && this.rainCooldown <= 0 && random.nextInt(14) == 0) {
            this.enter(DuneSovereignEntity.Action.GLASS_RAIN);
        } else if (dist <= 18.0 && this.funnelCooldown <= 0 && random.nextInt(15) == 0) {
            this.enter(DuneSovereignEntity.Action.FUNNEL_CAST);
        } else if ((dist > 10.0 || above > 3.5) && this.volleyCooldown <= 0 && random.nextInt(14) == 0) {
            this.enter(DuneSovereignEntity.Action.SHARD_VOLLEY);
        }
    }

    // --- Attacks ----------------------------------------------------------------------

    private void tickSlam(ServerLevel level, @Nullable LivingEntity target) {
        // The boss keeps turning toward the target, up to 8 degrees per tick, until tick 12, which
        // locks the aim before the hit on tick 16.
        if (target != null && this.stateTicks < 13) {
            this.faceTarget(target, 8.0F);
        }
        if (this.stateTicks == 2) {
            this.playSound(level, DuneSovereign.SLAM_WINDUP.get(), 2.0F, 0.82F);
        }
        if (this.stateTicks == SLAM_HIT) {
            Vec3 impact = this.boss.ahead(3.4, 0.0, 0.0);
            this.playSound(level, DuneSovereign.SLAM.get(), 2.8F, 0.78F);
            this.playSound(level, DuneSovereign.SAND_SHIFT.get(), 1.6F, 0.8F);
            BlockPos g = groundBelow(level, impact, 3);
            // Particles are placed on the surface found within 3 blocks of the impact point. When
            // no ground is found they use the impact height itself.
            double gy = g != null ? g.getY() + 1.0 : impact.y;
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                            Blocks.SANDSTONE.defaultBlockState()), impact.x, gy + 0.1, impact.z,
                    32, 1.2, 0.2, 1.2, 0.16);
            // The hit area is 5.6 blocks wide, centred 3.4 blocks ahead, and reaches 3.8 blocks up
            // from the impact height.
            for (LivingEntity e : this.victims(level, new AABB(impact, impact).inflate(2.8, 0.0, 2.8).expandTowards(0.0, 3.8, 0.0))) {
                float damage = this.phaseTwo() ? 17.0F : 14.0F;
                // A raised shield is disabled and halves the hit: 14 becomes 7 in phase one, and
                // 17 becomes 8.5 in phase two.
                if (breakShield(level, e)) {
                    damage *= 0.5F;
                }
                // Knockback is applied only when hurtServer reports the damage went through, so
                // invulnerable targets are not shoved.
                if (e.hurtServer(level, this.boss.damageSources().mobAttack(this.boss), damage)) {
                    Vec3 away = e.position().subtract(this.boss.position()).multiply(1.0, 0.0, 1.0);
                    Vec3 dir = away.lengthSqr() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : away.normalize();
                    e.push(dir.x * 0.9, 0.45, dir.z * 0.9);
                    e.syncVelocity = true;
                }
            }
        }
        if (this.stateTicks >= SLAM_LEN) {
            // The cooldown starts only when the slam ends on tick 28, so the gap between slams is
            // the cooldown plus the 28-tick attack.
            this.meleeCooldown = this.phaseTwo() ? 22 : 32;
            this.enter(DuneSovereignEntity.Action.NONE);
        }
    }

    private void tickFunnelCast(ServerLevel level, @Nullable LivingEntity target) {
        if (target != null && this.stateTicks < FUNNEL_SPAWN) {
            this.faceTarget(target, 6.0F);
        }
        if (this.stateTicks == 2) {
            this.playSound(level, DuneSovereign.SLAM_WINDUP.get(), 1.6F, 1.15F);
        }
        if (this.stateTicks == FUNNEL_SPAWN) {
            this.playSound(level, DuneSovereign.FUNNEL_CAST.get(), 2.6F, 0.85F);
            this.playSound(level, DuneSovereign.SAND_SHIFT.get(), 1.8F, 0.9F);
            int count = this.phaseTwo() ? 2 : 1;
            // The angle is in math radians, from atan2 of the Z and X offsets. Without a target,
            // body yaw plus 90 degrees converts the game's yaw convention to the same radian form.
            double baseYaw = target != null ? Math.atan2(target.getZ() - this.boss.getZ(), target.getX() - this.boss.getX())
                    : Math.toRadians(this.boss.yBodyRot + 90.0);
            for (int i = 0; i < count; i++) {
                // In phase two the two funnels go 0.45 radians to either side of the target line.
                // A single funnel sits right on it.
                double ang = baseYaw + (count == 2 ? (i == 0 ? -0.45 : 0.45) : 0.0);
                Vec3 at = this.boss.position().add(Math.cos(ang) * 4.2, 0.0, Math.sin(ang) * 4.2);
                BlockPos g = groundBelow(level, at, 4);
                // Each funnel snaps onto the surface within 4 blocks vertically, or keeps the raw
                // height if none is found.
                Vec3 pos = g != null ? new Vec3(at.x, g.getY() + 1.0, at.z) : at;
                SandstormFunnel.spawn(level, this.boss, pos, this.phaseTwo() ? 3.5F : 3.0F,
                        this.phaseTwo() ? 0.18 : 0.14);
            }
        }
        if (this.stateTicks >= FUNNEL_LEN) {
            this.funnelCooldown = this.phaseTwo() ? 130 : 180;
            this.enter(DuneSovereignEntity.Action.NONE);
        }
    }

    private void tickGlassRain(ServerLevel level, @Nullable LivingEntity target) {
        if (target != null && this.stateTicks < RAIN_CAST) {
            this.faceTarget(target, 6.0F);
        }
        if (this.stateTicks == 6) {
            this.playSound(level, DuneSovereign.GLASS_CHARGE.get(), 2.2F, 0.9F);
        }
        if (this.stateTicks == RAIN_CAST) {
            List<Player> players = level.getEntitiesOfClass(Player.class,
                    this.boss.getBoundingBox().inflate(32.0),
                    p -> p.isAlive() && !p.isCreative() && !p.isSpectator());
            int zones = this.phaseTwo() ? 3 : 2;
            float dmg = this.phaseTwo() ? 10.5F : 9.0F;
            for (int i = 0; i < zones; i++) {
                Vec3 spot;
                // Zone i lands on the i-th eligible player within 32 blocks. If no player is in
                // range, the first zone falls back to the target. Leftover zones go on a ring
                // around the boss. For example, phase two with one player puts zone 0 on that
                // player and zones 1 and 2 near angles 2π/3 and 4π/3.
                if (!players.isEmpty() && i < players.size()) {
                    spot = players.get(i).position();
                } else if (target != null && i == 0) {
                    spot = target.position();
                } else {
                    // Ring angles are evenly spaced plus up to 0.6 radians of jitter. The distance
                    // is between 5.5 and 9.5 blocks.
                    double ang = Math.PI * 2.0 * i / zones + this.boss.getRandom().nextDouble() * 0.6;
                    double dist = 5.5 + this.boss.getRandom().nextDouble() * 4.0;
                    spot = this.boss.position().add(Math.cos(ang) * dist, 0.0, Math.sin(ang) * dist);
                }
                BlockPos g = groundBelow(level, spot, 5);
                Vec3 groundSpot = g != null ? new Vec3(spot.x, g.getY() + 1.0, spot.z) : spot;
                GlassRainZone.spawn(level, this.boss, groundSpot, 3.8F, dmg, false);
            }
        }
        if (this.stateTicks >= RAIN_LEN) {
            this.rainCooldown = this.phaseTwo() ? 130 : 185;
            this.enter(DuneSovereignEntity.Action.NONE);
        }
    }

    private void tickShardVolley(ServerLevel level, @Nullable LivingEntity target) {
        if (target != null && this.stateTicks < VOLLEY_FIRE) {
            this.faceTarget(target, 9.0F);
        }
        if (this.stateTicks == 2) {
            this.playSound(level, DuneSovereign.GLASS_CHARGE.get(), 1.8F, 1.1F);
        }
        if (this.stateTicks == VOLLEY_FIRE) {
            Vec3 origin = this.boss.ahead(1.1, 0.0, 3.4);
            this.playSound(level, DuneSovereign.SHARD_FIRE.get(), 2.2F, 1.05F);
            int count = this.phaseTwo() ? 5 : 3;
            // The aim points at the target's mid-height from the launch origin. Without a target
            // it falls back to the boss's body facing.
            Vec3 aim = target != null
                    ? target.position().add(0.0, target.getBbHeight() * 0.5, 0.0).subtract(origin).normalize()
                    : Vec3.directionFromRotation(0.0F, this.boss.yBodyRot);
            double baseYaw = Math.atan2(aim.z, aim.x);
            double pitchY = aim.y;
            for (int i = 0; i < count; i++) {
                // The shards fan out 0.16 radians apart around the aim. Three shards sit at -0.16,
                // 0 and 0.16; five span -0.32 to 0.32.
                double spread = (i - (count - 1) * 0.5) * 0.16;
                double yaw = baseYaw + spread;
                // The horizontal speed is fixed at 0.95. The vertical part is 0.95 times the aim's
                // Y component, so steep shots carry the same horizontal push as flat ones.
                Vec3 vel = new Vec3(Math.cos(yaw) * 0.95, pitchY * 0.95, Math.sin(yaw) * 0.95);
                GlassShard.spawn(level, this.boss, origin, vel, this.phaseTwo() ? 10.5F : 8.5F, 0, false, false);
            }
        }
        if (this.stateTicks >= VOLLEY_LEN) {
            this.volleyCooldown = this.phaseTwo() ? 80 : 115;
            this.enter(DuneSovereignEntity.Action.NONE);
        }
    }

    // --- Grounded ---------------------------------------------------------------------

    private void tickGrounded(ServerLevel level) {
        // Particles fire every 15 ticks and the two sounds every 35, both counted from the first
        // grounded tick.
        if (this.stateTicks % 15 == 0) {
            level.sendParticles(ParticleTypes.ANGRY_VILLAGER, this.boss.getX(),
                    this.boss.getY() + 3.4, this.boss.getZ(), 3, 0.5, 0.2, 0.5, 0.02);
        }
        if (this.stateTicks % 35 == 0) {
            this.playSound(level, DuneSovereign.SAND_SHIFT.get(), 1.0F, 0.68F); // angry settling
            this.playSound(level, DuneSovereign.HOVER.get(), 0.9F, 0.62F);
        }
        int len = this.phaseTwo() ? GROUNDED_P2 : GROUNDED_P1;
        if (this.stateTicks >= len) {
            this.enter(DuneSovereignEntity.Action.RISE);
        }
    }

    // --- Rise (take flight + rebuild) -------------------------------------------------

    private void tickRise(ServerLevel level) {
        if (this.stateTicks == 1) {
            this.playSound(level, DuneSovereign.FUNNEL_CAST.get(), 2.4F, 0.9F);
        }
        if (this.stateTicks == 24) {
            // The obelisks are rebuilt on tick 24, just before the rise ends on tick 30.
            this.boss.reformObelisks();
            this.playSound(level, DuneSovereign.OBELISK_REFORM.get(), 2.2F, 0.92F);
        }
        if (this.stateTicks >= RISE_LEN) {
            // After rising, the first slam waits 20 ticks.
            this.meleeCooldown = 20;
            this.enter(DuneSovereignEntity.Action.NONE);
        }
    }

    // --- Phase 2: shift ritual (~3 s) -------------------------------------------------

    private void tickPhaseShift(ServerLevel level) {
        if (this.stateTicks == 1) {
            this.playSound(level, DuneSovereign.GLASS_CHARGE.get(), 2.4F, 0.72F);
            this.playSound(level, DuneSovereign.RITE_RUMBLE.get(), 2.2F, 0.85F);
        }
        if (this.stateTicks == 14) {
            this.playSound(level, DuneSovereign.GLASS_CHARGE.get(), 2.4F, 0.95F);
            this.playSound(level, DuneSovereign.RITE_RUMBLE.get(), 2.4F, 1.05F);
        }
        // Flame bursts come on ticks 8, 12, 16, 20 and 24, building up to the switch on tick 27.
        if (this.stateTicks > 6 && this.stateTicks < PHASE_SHIFT_BURST && this.stateTicks % 4 == 0) {
            level.sendParticles(ParticleTypes.FLAME, this.boss.getX(), this.boss.getY() + 3.0, this.boss.getZ(),
                    16, 1.5, 1.0, 1.5, 0.05);
        }
        if (this.stateTicks == PHASE_SHIFT_BURST) {
            this.boss.enterPhaseTwo(level);
        }
        if (this.stateTicks >= PHASE_SHIFT_LEN) {
            // Shorter cooldowns after the ritual let phase two open quickly. The volley cooldown
            // is left as it was.
            this.meleeCooldown = 20;
            this.funnelCooldown = 35;
            this.rainCooldown = 50;
            this.enter(DuneSovereignEntity.Action.NONE);
        }
    }

    // --- Shared helpers ---------------------------------------------------------------

    /**
     * Scans down from p.y + range to p.y - range for the first solid block with open
     * space above it, or null if there is none.
     */
    static @Nullable BlockPos groundBelow(ServerLevel level, Vec3 p, int range) {
        // The scan covers 2 × range + 1 blocks. With range 3 it checks from p.y + 3 down to p.y -
        // 3. The returned position is the solid block itself, so callers add 1.0 to stand on top
        // of it.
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

    private boolean breakShield(ServerLevel level, LivingEntity e) {
        if (!e.isBlocking()) {
            return false;
        }
        // A blocking entity with no blocking item is treated as unshielded.
        ItemStack shield = e.getItemBlockingWith();
        if (shield == null) {
            return false;
        }
        // The shield counts as broken even without the blocks-attacks component. In that case
        // nothing is disabled, but the block is still dropped.
        BlocksAttacks blocks = shield.get(DataComponents.BLOCKS_ATTACKS);
        if (blocks != null) {
            blocks.disable(level, e, 5.0F, shield);
        }
        e.stopUsingItem();
        return true;
    }

    private List<LivingEntity> victims(ServerLevel level, AABB box) {
        // Other Dune Sovereigns are excluded as well as this one, so the boss never harms its own
        // kind.
        return level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != this.boss && e.isAlive() && !(e instanceof DuneSovereignEntity)
                        && !(e instanceof Player p && (p.isCreative() || p.isSpectator())));
    }

    private boolean isValidTarget(@Nullable LivingEntity target) {
        if (target == null || !target.isAlive()) {
            return false;
        }
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        // 16384 is 128 squared, which caps target range at 128 blocks in 3D.
        return this.boss.distanceToSqr(target) < 16384.0;
    }

    private double horizontalDistance(LivingEntity target) {
        double dx = target.getX() - this.boss.getX();
        double dz = target.getZ() - this.boss.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private void faceTarget(LivingEntity target, float maxTurn) {
        // atan2 gives radians. The factor converts them to degrees, and subtracting 90 turns a
        // math angle into the game's yaw.
        float yaw = (float) (Mth.atan2(target.getZ() - this.boss.getZ(), target.getX() - this.boss.getX())
                * 57.2957763671875) - 90.0F;
        // Yaw, body and head are set together so the model turns as one piece. Turning is capped
        // at maxTurn degrees per call.
        float next = Mth.approachDegrees(this.boss.getYRot(), yaw, maxTurn);
        this.boss.setYRot(next);
        this.boss.yBodyRot = next;
        this.boss.yHeadRot = next;
    }

    private void playSound(ServerLevel level, net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        // All fight sounds come from 2.8 blocks above the boss's feet.
        level.playSound(null, this.boss.getX(), this.boss.getY() + 2.8, this.boss.getZ(), sound,
                this.boss.getSoundSource(), volume, pitch);
    }
}
