/*
 * Runs one burrowing boss's entire fight, one server tick at a time. Each tick, tick() first
 * counts down the per-move cooldowns, re-checks the target and advances any live shockwave rings.
 * It then lets a pending phase shift or a reaction take over the interruptible states, and finally
 * dispatches on the current action to that action's handler. Every handler measures its progress
 * with the shared counter t. start() resets t and the hit history, and finish() returns to hunting
 * with a breather. The scratch points lock and aux are written by a start method and read by the
 * matching handler, so each move must set them before it switches action. Moves chain into one
 * another: rear leads to a lunge or a spit, coil to crush, sinkhole to erupt, and erupt can lead
 * to devour and then stunned.
 */
package dev.talvilor.undermaw;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.item.PrimedTnt;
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
 * The Undermaw's whole fight as one goal: hunting underground, reacting to threats around it, and
 * running each attack as a timed action with a visible wind-up.
 */
public class UndermawFightGoal extends Goal {
    // ---- timings (ticks) ----
    static final int ERUPT_WARN = 24;
    /**
     * Phase-two warning length; eruptWarn picks this over ERUPT_WARN, so the crack ring shows for
     * 16 ticks instead of 24.
     */
    static final int ERUPT_WARN_2 = 16;
    /**
     * Upper bound for the erupt action. Erupt normally ends earlier, once the head has gone back
     * under after tick 12.
     */
    static final int ERUPT = 46;
    /**
     * Tick on which breachWarn launches. breachWarn also divides by 30.0 when it draws the wake,
     * so the wake reaches the target on the launch tick.
     */
    static final int BREACH_WARN = 30;
    /**
     * Fallback end for a breach whose head never buries itself again.
     */
    static final int BREACH_MAX = 70;
    /**
     * Ticks spent travelling to the rear spot and rising. The roar fires on exactly this tick.
     */
    static final int REAR_RISE = 30;
    /**
     * Sway time after rising. rear decides between lunge and spit at REAR_RISE + REAR_HOLD = 52.
     */
    static final int REAR_HOLD = 22;
    /**
     * The target is re-aimed only while t < 10, so the last 4 of these 14 ticks hold a fixed aim
     * as the visible tell.
     */
    static final int LUNGE_WINDUP = 14;
    static final int LUNGE = 14;
    /**
     * Spit volleys fire at t 12, 22 and, in phase two, 30. All of them come before this 34-tick
     * end.
     */
    static final int SPIT = 34;
    /**
     * Coil length in phase one. Phase two uses COIL_MAX - 25 = 125.
     */
    static final int COIL_MAX = 150;
    /**
     * Crush lands its area blow at t 8, bites at t 14 and slams down at this tick.
     */
    static final int CRUSH = 24;
    /**
     * Long enough that the last wave (t 48, or t 50 in phase two) still goes out before the tremor
     * ends.
     */
    static final int TREMOR = 66;
    /**
     * The sinkhole drags for this many ticks, with cracks showing from t 50, and then turns into
     * an eruption.
     */
    static final int SINKHOLE = 70;
    /**
     * Spines fires its volleys at t 12 and 18, then ends here.
     */
    static final int SPINES = 26;
    /**
     * catchSmasher releases a held smasher once t reaches 44. A successful grab jumps t to 21, so
     * the chewing lasts about 23 ticks.
     */
    static final int CATCH = 44;
    /**
     * Grinding runs on every tick that is a multiple of 10, up to and including this one.
     */
    static final int DEVOUR = 70;
    static final int SNATCH = 30;
    /**
     * Length of the vulnerable window after a gag spit-out.
     */
    static final int STUNNED = 70;
    static final int EMERGE = 60;
    static final int ROAR = 90;

    // ---- geometry ----
    /** How high the head rises over its rear spot. */
    static final double REAR_HEIGHT = 7.0;
    /**
     * Radius, in blocks around the locked spot, at which the coil spiral starts.
     */
    static final double COIL_START = 13.0;
    /**
     * Radius the spiral tightens to; the last 20 ticks of the coil circle at this distance.
     */
    static final double COIL_END = 3.2;

    // ---- damage ----
    static final float ERUPT_DAMAGE = 18f;
    /**
     * Phase-two eruption damage, picked instead of ERUPT_DAMAGE.
     */
    static final float ERUPT_DAMAGE_2 = 22f;
    /**
     * Head damage while flying in a breach. The landing shockwave deals 75% of it, which is 12.
     */
    static final float BREACH_DAMAGE = 16f;
    /**
     * Segment contact damage, shared by erupt, breach and lunge.
     */
    static final float BODY_DAMAGE = 8f;
    /**
     * A raised shield halves the bite, so this 20 becomes 10.
     */
    static final float BITE_DAMAGE = 20f;
    static final float BITE_DAMAGE_2 = 24f;
    static final float SPIT_DAMAGE = 7f;
    /**
     * Per whip, and at most once per 12 ticks for each entity.
     */
    static final float COIL_DAMAGE = 6f;
    /**
     * Phase-one crush damage; CRUSH_DAMAGE_2 replaces it in phase two.
     */
    static final float CRUSH_DAMAGE = 22f;
    static final float CRUSH_DAMAGE_2 = 26f;
    /**
     * Phase two adds 2, so each ring deals 12.
     */
    static final float TREMOR_DAMAGE = 10f;
    /**
     * Dealt once per spine volley; there are two volleys.
     */
    static final float SPINE_DAMAGE = 6f;
    /** Gag reflex: this much accumulated damage makes it spit the victim out early. */
    static final float GAG = 36f;

    /**
     * One expanding shockwave. born holds the worm's tickCount rather than t, so a ring keeps its
     * age after the tremor ends. damage is fixed when the ring is created, so the phase at that
     * moment decides it.
     */
    private record Ring(Vec3 centre, int born, float damage) {}

    private final UndermawEntity worm;
    /**
     * Mirrors the entity's own action field; start() keeps the two in step.
     */
    private UndermawEntity.Action action = UndermawEntity.Action.NONE;
    /**
     * Ticks since the current action began. tick() increments t before dispatching. An action
     * started by react or by a phase shift therefore runs the same tick with t 0. An action
     * started from inside a handler first runs on the next tick with t 1.
     */
    private int t;
    /**
     * Hunting breather. It counts down only inside hunt while a target exists, and the first
     * attack waits 40 such ticks.
     */
    private int cooldown = 40;
    /** The resolved, in-world target — re-resolved every tick so the worm never hunts a dead one. */
    private @Nullable LivingEntity target;
    /** Scratch point: where this move was aimed. */
    private Vec3 lock = Vec3.ZERO;
    /** Scratch point 2: wind-up spot. */
    private Vec3 aux = Vec3.ZERO;
    /**
     * Polar angle, in radians, of the point the coil is steering toward around lock.
     */
    private double coilAngle;
    /**
     * Current spiral radius, recomputed every coil tick from progress.
     */
    private double coilRadius;
    /**
     * Live shockwaves. tickRings advances them every tick whatever the action, so waves keep
     * travelling after the tremor has finished.
     */
    private final List<Ring> rings = new ArrayList<>();
    /** When each entity was last struck, so repeated contact is rate-limited. */
    private final Map<Integer, Integer> hitTimes = new HashMap<>();
    /**
     * Player id mapped to the number of consecutive evaluations spent near an exposed segment. It
     * resets to 0 when the player is not near, and is cleared after spines.
     */
    private final Map<Integer, Integer> hugging = new HashMap<>();
    /** Per-move recovery so no attack can be chained forever. */
    private int coilCooldown = 200;
    /**
     * Starts at 0, so catching a smasher is possible from the first tick.
     */
    private int catchCooldown;
    /**
     * Also starts at 0; it is set to 120 only when spines finishes.
     */
    private int spinesCooldown;
    /**
     * Set to 20 after a failed snatch and to 30 after a completed one.
     */
    private int snatchCooldown;
    /**
     * Sinkhole is also phase-two only, so this initial 300 only matters if phase two arrives
     * early.
     */
    private int sinkholeCooldown = 300;
    /**
     * Counts consecutive breach picks. chooseAttack stops offering breach at 2 and resets the
     * count whenever something else is chosen.
     */
    private int breachesInRow;
    /** The end crystal or primed TNT the worm is going for. */
    private @Nullable Entity snatched;
    /** Where to circle while idle. */
    private @Nullable Vec3 home;
    /** Whether the rear ends in a spit rather than a lunge. */
    private boolean spitAfterRear;

    /**
     * Claiming MOVE, LOOK and JUMP keeps other goals that need those flags from running alongside
     * the fight.
     */
    public UndermawFightGoal(UndermawEntity worm) {
        this.worm = worm;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    /**
     * Active whenever the worm is alive, even without a target, because hunt also covers idling.
     */
    @Override
    public boolean canUse() {
        return worm.isAlive();
    }

    @Override
    public boolean canContinueToUse() {
        return worm.isAlive();
    }

    /**
     * Every timing in this class counts calls to tick(), so this must stay true for the tick
     * constants to mean what they say.
     */
    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    /**
     * Phase comes from the entity; it is re-read on every use, so a mid-move phase change affects
     * the rest of that move.
     */
    private boolean phaseTwo() {
        return worm.getPhase() >= 2;
    }

    /**
     * Clearing hitTimes gives each new action fresh rate limits and a fresh one-bite-per-lunge
     * record. faceAt is cleared so a previous look point does not carry over, which is why callers
     * that want a facing set it after calling start. lock and aux are left untouched.
     */
    private void start(UndermawEntity.Action next) {
        action = next;
        t = 0;
        hitTimes.clear();
        worm.setAction(next);
        worm.faceAt = null;
    }

    /**
     * Phase two shortens the breather: finish(50) gives 35 ticks, and finish(45) gives 31 after
     * the int cast.
     */
    private void finish(int breather) {
        start(UndermawEntity.Action.NONE);
        cooldown = phaseTwo() ? (int) (breather * 0.7) : breather;
    }

    @Override
    public void tick() {
        // Only the server side runs the fight; client copies do nothing here.
        if (!(worm.level() instanceof ServerLevel level)) return;
        // The first tick's position becomes the permanent idle circling centre.
        if (home == null) home = worm.position();
        t++;
        if (coilCooldown > 0) coilCooldown--;
        if (catchCooldown > 0) catchCooldown--;
        if (spinesCooldown > 0) spinesCooldown--;
        if (snatchCooldown > 0) snatchCooldown--;
        if (sinkholeCooldown > 0) sinkholeCooldown--;

        // Re-validated every tick, so a target that dies, enters creative, or moves beyond 128
        // blocks drops out immediately and hunt switches to idling.
        target = validTarget(worm.getTarget());
        // Rings advance before the action runs, so a wave created this tick is first processed
        // next tick, at age 1.
        tickRings(level);

        // A pending phase shift interrupts idling, rearing or a tremor.
        if (worm.phaseShiftPending && interruptible()) {
            // The flag is cleared only when the state is interruptible, so a pending shift waits
            // out any committed move. ROAR itself is not interruptible, so nothing can cut the
            // roar short.
            worm.phaseShiftPending = false;
            // Releases any held victim before the roar begins.
            worm.spitOut(level, 1.2, true);
            start(UndermawEntity.Action.ROAR);
        }

        // Reactions — the worm answers the things that matter around it, even between moves.
        if (interruptible()) react(level);

        switch (action) {
            case NONE -> hunt(level);
            case ERUPT_WARN -> eruptWarn(level);
            case ERUPT -> erupt(level);
            case BREACH_WARN -> breachWarn(level);
            case BREACH -> breach(level);
            case REAR -> rear(level);
            case LUNGE_WINDUP -> lungeWindup(level);
            case LUNGE -> lunge(level);
            case SPIT -> spit(level);
            case COIL -> coil(level);
            case CRUSH -> crush(level);
            case TREMOR -> tremor(level);
            case SINKHOLE -> sinkhole(level);
            case SPINES -> spines(level);
            case CATCH -> catchSmasher(level);
            case DEVOUR -> devour(level);
            case SNATCH -> snatch(level);
            case STUNNED -> stunned(level);
            case EMERGE -> emerge(level);
            case ROAR -> roar(level);
        }
    }

    // ---------- target & state ----------

    private @Nullable LivingEntity validTarget(@Nullable LivingEntity e) {
        // Spectators, creative players and dead entities all count as no target.
        if (e == null || !e.isAlive() || e.isSpectator()) return null;
        if (e instanceof Player p && p.isCreative()) return null;
        // Targets more than 128 blocks away are dropped.
        if (e.distanceToSqr(worm) > 128 * 128) return null;
        return e;
    }

    /** Moves that can be stolen by a better problem. */
    private boolean interruptible() {
        // Only idling, rearing and tremor can be cut short; every other move runs to its own
        // finish.
        return action == UndermawEntity.Action.NONE || action == UndermawEntity.Action.REAR
                || action == UndermawEntity.Action.TREMOR;
    }

    // ============ steering ============

    /**
     * Steer the head toward a point. Moves that need an exact path stamp velocity directly
     * instead.
     */
    private void steer(Vec3 point, double speed, double agility) {
        // Velocity eases toward a wanted vector rather than being set. For a point 10 blocks away
        // at speed 0.6, the wanted speed is min(0.6, 3.5) = 0.6. At 1 block it is min(0.6, 0.35) =
        // 0.35, so the head slows as it arrives. agility is the fraction of the gap between the
        // current and wanted velocity closed each tick; 0.25 closes a quarter.
        Vec3 to = point.subtract(worm.head());
        double dist = to.length();
        // Below a thousandth of a block the head is treated as arrived, which also avoids dividing
        // by zero.
        Vec3 want = dist < 0.001 ? Vec3.ZERO : to.scale(Math.min(speed, dist * 0.35) / dist);
        Vec3 v = worm.getDeltaMovement();
        worm.setDeltaMovement(v.add(want.subtract(v).scale(agility)));
    }

    private void velocity(Vec3 v) {
        worm.setDeltaMovement(v);
    }

    /** Applies gravity, capped at a terminal fall speed. */
    private void fall(double g) {
        Vec3 v = worm.getDeltaMovement();
        // Velocity is capped at -1.6 per tick. From a vy of -1.55, a g of 0.1 would give -1.65,
        // which clamps to -1.6.
        worm.setDeltaMovement(v.x, Math.max(-1.6, v.y - g), v.z);
    }

    /**
     * The standable height of the column at this spot: the top of the first solid block with open
     * space above it, searched from six blocks above y down through 24 blocks; y if none is found.
     */
    private double ground(ServerLevel level, double x, double y, double z) {
        // The scan covers blocks from y+6 down to y-17. It picks the highest solid block with a
        // non-solid block directly above it.
        BlockPos.MutableBlockPos p = BlockPos.containing(x, y + 6, z).mutable();
        for (int i = 0; i < 24; i++) {
            if (UndermawEntity.solid(level, p) && !UndermawEntity.solid(level, p.above())) {
                // Adding 1 converts the block's bottom coordinate into the height of its top face.
                return p.getY() + 1;
            }
            p.move(0, -1, 0);
        }
        // With no surface in the 24-block window, the caller's own y is returned, so callers still
        // get a usable height.
        return y;
    }

    /** What this patch of ground looks like, for the wake and the eruption. */
    private BlockState groundBlock(ServerLevel level, Vec3 at) {
        // Samples half a block under the standable height, which is the surface block itself. Air
        // falls back to dirt so the particles always have a texture.
        BlockState s = level.getBlockState(BlockPos.containing(at.x, ground(level, at.x, at.y, at.z) - 0.5, at.z));
        return s.isAir() ? Blocks.DIRT.defaultBlockState() : s;
    }

    /** False if any of the three blocks under the surface here is undiggable. */
    private boolean diggable(ServerLevel level, double x, double y, double z) {
        // Checks the three blocks directly below the surface top, found by the same ground scan.
        double top = ground(level, x, y, z);
        for (int d = 1; d <= 3; d++) {
            if (level.getBlockState(BlockPos.containing(x, top - d + 0.5, z)).is(Undermaw.UNDIGGABLE)) {
                return false;
            }
        }
        return true;
    }

    private Vec3 horizontal(Vec3 v) {
        Vec3 h = new Vec3(v.x, 0, v.z);
        // A vertical or zero vector becomes +x, so callers always get a unit vector they can
        // scale.
        return h.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : h.normalize();
    }

    // ============ damage ============

    private boolean isFoe(LivingEntity e) {
        // Every living thing counts as a foe except the worm itself, other Undermaw entities, and
        // creative or spectator players.
        if (e == worm || !e.isAlive()) return false;
        if (e instanceof UndermawEntity) return false;
        return !(e instanceof Player p) || (!p.isCreative() && !p.isSpectator());
    }

    /**
     * Rate limits per entity id within the current action. every = 12 allows at most one hit every
     * 12 ticks. The time is recorded before hurting, so a hit that fails still uses up the window.
     * The return value is hurtServer's result, so callers knock back only on landed hits.
     */
    private boolean hit(ServerLevel level, LivingEntity e, float damage, int every) {
        Integer last = hitTimes.get(e.getId());
        if (last != null && t - last < every) return false;
        hitTimes.put(e.getId(), t);
        return e.hurtServer(level, worm.damageSources().mobAttack(worm), damage);
    }

    /** Everyone with part of their body within reach of a point. */
    private List<LivingEntity> near(ServerLevel level, Vec3 centre, double radius) {
        // The box is a quick first pass. Entities are then kept only if their mid-height point
        // lies within the sphere, so a tall entity is measured from its middle rather than its
        // feet.
        return level.getEntitiesOfClass(LivingEntity.class, new AABB(centre, centre).inflate(radius),
                e -> isFoe(e) && e.position().add(0, e.getBbHeight() / 2, 0).distanceToSqr(centre) <= radius * radius);
    }

    /**
     * Anything touching the exposed worm is struck and shoved aside. Head first, then segments at
     * their real thickness.
     */
    private void bodyContact(ServerLevel level, float headDamage, float bodyDamage, double push) {
        // All checks share one hitTimes map keyed by entity id. An entity struck by the head is
        // therefore blocked from every segment hit for the next 14 ticks, and each contact window
        // deals at most one hit per entity.
        Vec3 h = worm.head();
        if (!worm.isHeadBuried()) {
            for (LivingEntity e : near(level, h, 2.675)) {
                // Head reach is a fixed 2.675 blocks and is skipped while the head is buried.
                if (hit(level, e, headDamage, 12)) knock(e, horizontal(e.position().subtract(h)), push, 0.5);
            }
        }
        for (int i = 0; i < WormBody.SEGMENTS; i++) {
            if (worm.isPartBuried(i)) continue;
            Vec3 s = worm.segment(i);
            // Segment reach follows each segment's own radius plus 0.7, and buried segments are
            // skipped.
            for (LivingEntity e : near(level, s, WormBody.RADIUS[i] + 0.7)) {
                if (hit(level, e, bodyDamage, 14)) knock(e, horizontal(e.position().subtract(s)), push * 0.7, 0.4);
            }
        }
    }

    private static void knock(LivingEntity e, Vec3 dir, double strength, double up) {
        // Adds to the entity's current velocity instead of replacing it, so knocks stack with the
        // victim's existing motion.
        e.push(dir.x * strength, up, dir.z * strength);
        e.syncVelocity = true;
    }

    /** The bite: heavy, disables shields, and leaves "lacerated" once it draws blood. */
    private void bite(ServerLevel level, LivingEntity e, float damage) {
        // Only a shield actually raised at the moment of the bite is affected.
        if (e.isBlocking()) {
            // A raised shield is disabled and halves the bite.
            ItemStack shield = e.getUseItem();
            BlocksAttacks blocks = shield.get(DataComponents.BLOCKS_ATTACKS);
            // Components come from the item in use; an item with no BLOCKS_ATTACKS component skips
            // the disable step, but is still lowered and still halves the bite.
            if (blocks != null) blocks.disable(level, e, 5f, shield);
            e.stopUsingItem();
            damage *= 0.5f;
        }
        if (e.hurtServer(level, worm.damageSources().mobAttack(worm), damage)) {
            // Lacerated is applied only when the hurt lands: 100 ticks at amplifier 0, or 140
            // ticks at amplifier 1 in phase two.
            e.addEffect(new MobEffectInstance(Undermaw.LACERATED, phaseTwo() ? 140 : 100, phaseTwo() ? 1 : 0), worm);
            level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, e.getX(), e.getY(0.6), e.getZ(), 8, 0.3, 0.3, 0.3, 0.1);
        }
        // The bite sound plays even when the hurt is rejected, so a blocked or immune victim still
        // hears it.
        level.playSound(null, e.getX(), e.getY(), e.getZ(), Undermaw.BITE.get(), SoundSource.HOSTILE, 2.5f, 0.8f + worm.getRandom().nextFloat() * 0.2f);
    }

    // ============ world ============

    private void burst(ServerLevel level, Vec3 at, int count, double spread) {
        // Debris uses the surface block found at the spot, so the particles match the ground.
        BlockState s = groundBlock(level, at);
        double y = ground(level, at.x, at.y, at.z);
        // The particles sit just above the standable height rather than at the caller's y.
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s),
                at.x, y + 0.3, at.z, count, spread, 0.4, spread, 0.25);
        // A soft layer of rising smoke over the debris.
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, at.x, y + 0.5, at.z,
                count / 6, spread, 0.2, spread, 0.02);
    }

    /** A rotating ring of churned soil around a point. */
    private void crackRing(ServerLevel level, Vec3 centre, double radius, int points) {
        // Offsetting the angle by t * 0.1 rotates the ring a little every tick.
        BlockState s = groundBlock(level, centre);
        double y = ground(level, centre.x, centre.y, centre.z);
        for (int i = 0; i < points; i++) {
            double a = Math.PI * 2 * i / points + t * 0.1;
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s),
                    centre.x + Math.cos(a) * radius, y + 0.1, centre.z + Math.sin(a) * radius,
                    2, 0.15, 0.05, 0.15, 0.05);
        }
    }

    /**
     * The worm's short list of genuine danger. Ordered: a smasher overhead is an emergency.
     */
    private void react(ServerLevel level) {
        // A mace player dropping onto the worm gets caught.
        if (catchCooldown <= 0) {
            // Checks run in priority order: catch, then snatch, then spines, then retaliation. The
            // first one that starts an action returns.
            Player smasher = smashThreat(level);
            if (smasher != null) {
                target = smasher;
                worm.setTarget(smasher);
                lock = smasher.position();
                start(UndermawEntity.Action.CATCH);
                return;
            }
        }
        // End crystals and primed TNT nearby get swallowed.
        if (snatchCooldown <= 0 && !worm.isHeadBuried()) {
            // Only the first crystal or primed TNT found within 10 blocks is taken, since the loop
            // returns on its first entry. The check is skipped while the head is underground.
            for (Entity e : level.getEntities(worm, worm.getBoundingBox().inflate(10),
                    e -> e instanceof EndCrystal || e instanceof PrimedTnt)) {
                snatched = e;
                lock = e.position();
                start(UndermawEntity.Action.SNATCH);
                return;
            }
        }
        // Impaled with the counter armed, or something attached long enough to be a problem.
        if (spinesCooldown <= 0 && (worm.lanceRiposte != null || huggers(level) != null)) {
            start(UndermawEntity.Action.SPINES);
            return;
        }
        // Whoever the worm was told to retaliate against gets an eruption, if it is idle.
        LivingEntity bomber = worm.retaliateAgainst;
        if (bomber != null && action == UndermawEntity.Action.NONE) {
            worm.retaliateAgainst = null;
            if (bomber.isAlive() && bomber.distanceToSqr(worm) < 64 * 64) {
                target = bomber;
                if (beginErupt(level, bomber)) return;
            }
        }
    }

    /** An airborne mace wielder falling onto the exposed head or body. */
    private @Nullable Player smashThreat(ServerLevel level) {
        // The search box is 14 blocks sideways and 18 vertically. Players standing on the ground
        // are excluded up front.
        for (Player p : level.getEntitiesOfClass(Player.class, worm.getBoundingBox().inflate(14, 18, 14),
                p -> isFoe(p) && !p.onGround())) {
            if (!p.getMainHandItem().is(Items.MACE)) continue;
            // Falling, or already high enough above the ground to build a smash.
            boolean falling = p.getDeltaMovement().y < -0.1 || p.fallDistance > 1.5;
            double height = p.getY() - ground(level, p.getX(), p.getY(), p.getZ());
            // A non-falling airborne player still qualifies from 4 blocks above the ground below
            // them.
            if (!falling && height < 4) continue;
            // Over the exposed head, or above any exposed segment.
            if (!worm.isHeadBuried() && horizontalDist(p.position(), worm.head()) < 6) return p;
            for (int i = 0; i < WormBody.SEGMENTS; i++) {
                if (worm.isPartBuried(i)) continue;
                if (horizontalDist(p.position(), worm.segment(i)) < 5 && p.getY() > worm.segment(i).y) return p;
            }
        }
        return null;
    }

    private static double horizontalDist(Vec3 a, Vec3 b) {
        // Ignores height, so distances in this class compare ground positions only.
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Players wrapped along the body too closely, too long to ignore. */
    private @Nullable List<Player> huggers(ServerLevel level) {
        // A player must be near for more than 40 consecutive evaluations, which is 41 in a row, to
        // be returned. Any evaluation spent away resets their count. An empty result comes back as
        // null, not an empty list.
        List<Player> close = new ArrayList<>();
        for (Player p : level.getEntitiesOfClass(Player.class, worm.getBoundingBox().inflate(40), this::isFoe)) {
            boolean near = false;
            for (int i = 0; i < WormBody.SEGMENTS; i++) {
                if (worm.isPartBuried(i)) continue;
                // Distance is measured from one block above the feet to each exposed segment's
                // centre, with reach set to that segment's radius plus 3.
                if (p.position().add(0, 1, 0).distanceTo(worm.segment(i)) < WormBody.RADIUS[i] + 3) {
                    near = true;
                    break;
                }
            }
            // Entries for players outside the 40-block box are never updated, so they keep their
            // last count until spines clears the map.
            int time = near ? hugging.getOrDefault(p.getId(), 0) + 1 : 0;
            hugging.put(p.getId(), time);
            if (time > 40) close.add(p);
        }
        return close.isEmpty() ? null : close;
    }

    // ============ hunting ============

    private void hunt(ServerLevel level) {
        // Without prey, the worm circles home 6 blocks under the surface, 8 blocks out, at 0.02
        // radians per tick (about 314 ticks per loop). It heals 2 health every 20 ticks.
        LivingEntity prey = target;
        double speed = phaseTwo() ? 0.75 : 0.6;
        if (prey == null) {
            // Idle: circle home underground and slowly mend.
            Vec3 h = home == null ? worm.position() : home;
            double a = worm.tickCount * 0.02;
            steer(new Vec3(h.x + Math.cos(a) * 8, ground(level, h.x, h.y, h.z) - 6, h.z + Math.sin(a) * 8), 0.3, 0.05);
            // The early return below means cooldown does not count down while idle.
            if (worm.tickCount % 20 == 0 && worm.getHealth() < worm.getMaxHealth()) worm.heal(2f);
            return;
        }
        double dist = horizontalDist(prey.position(), worm.head());
        // Circle the prey underground at a seven-block radius.
        double a = worm.tickCount * 0.06;
        double depth = 5.0;
        Vec3 aim = new Vec3(prey.getX() + Math.cos(a) * 7, ground(level, prey.getX(), prey.getY(), prey.getZ()) - depth,
                prey.getZ() + Math.sin(a) * 7);
        // Beyond 30 blocks the worm uses a faster catch-up speed of 1.1 and stronger steering.
        steer(aim, dist > 30 ? 1.1 : speed, dist > 30 ? 0.12 : 0.08);

        if (worm.tickCount % 24 == 0) {
            level.playSound(null, worm.getX(), worm.getY(), worm.getZ(),
                    Undermaw.RUMBLE.get(), SoundSource.HOSTILE, 2.5f, 0.6f + worm.getRandom().nextFloat() * 0.2f);
        }

        // Pre-decrement: a cooldown of 1 becomes 0 and falls through, so an attack can start this
        // same tick.
        if (--cooldown > 0) return;
        // Cooldown is already at or below 0 here, so an attack is chosen the first tick the prey
        // comes within 34 blocks.
        if (dist > 34) return; // it won't commit to anything it can't reach soon

        chooseAttack(level, prey, dist);
    }

    private void chooseAttack(ServerLevel level, LivingEntity prey, double dist) {
        boolean p2 = phaseTwo();
        // How far the prey is above the ground beneath it.
        double height = prey.getY() - ground(level, prey.getX(), prey.getY() - 0.5, prey.getZ());
        // Over 3.5 blocks up always counts as high. An airborne prey counts from 2 blocks.
        boolean high = height > 3.5 || (!prey.onGround() && height > 2);
        boolean muffled = onDampener(level, prey);
        // lastSniped is a tickCount stamp; being sniped within the last 100 ticks makes a far prey
        // get a spit.
        boolean sniped = worm.tickCount - worm.lastSniped < 100;
        RandomSource random = worm.getRandom();

        if (high) {
            // Out of reach above the ground: a tremor if close, otherwise rear up and spit.
            if (random.nextInt(3) == 0 && dist < 18) startTremor(level, prey);
            else startRear(level, prey, true);
            return;
        }
        if (sniped && dist > 14) {
            startRear(level, prey, true);
            return;
        }

        // Weighted draw over the available arsenal.
        int erupt = muffled ? 0 : 4;
        int breach = dist > 9 && breachesInRow < 2 ? 3 : 0;
        int rear = 3;
        int coil = coilCooldown <= 0 ? 3 : 0;
        int tremor = dist < 18 ? 2 : 0;
        int sinkhole = p2 && !muffled && sinkholeCooldown <= 0 ? 3 : 0;
        int roll = random.nextInt(erupt + breach + rear + coil + tremor + sinkhole);
        roll -= erupt;
        // If no diggable eruption spot exists, the worm rears and lunges instead.
        if (roll < 0) { if (!beginErupt(level, prey)) startRear(level, prey, false); }
        else if ((roll -= breach) < 0) startBreach(level, prey);
        else if ((roll -= rear) < 0) startRear(level, prey, dist > 14);
        else if ((roll -= coil) < 0) startCoil(level, prey);
        else if ((roll -= tremor) < 0) startTremor(level, prey);
        else startSinkhole(level, prey);

        // Every pick other than breach resets the streak, so breach can come at most twice in a
        // row.
        if (action != UndermawEntity.Action.BREACH_WARN) breachesInRow = 0;
    }

    /**
     * Whether the entity stands on or in a dampening block, which rules out eruptions and
     * sinkholes under it.
     */
    private boolean onDampener(ServerLevel level, LivingEntity e) {
        // Checks the block under the feet (0.2 below) and the block above it, which covers
        // standing on a dampener or inside one such as a carpet-height block.
        BlockPos feet = BlockPos.containing(e.getX(), e.getY() - 0.2, e.getZ());
        return level.getBlockState(feet).is(Undermaw.DAMPENING) || level.getBlockState(feet.above()).is(Undermaw.DAMPENING);
    }

    // ============ erupt ============

    /**
     * Marks an eruption under the prey, moved to the nearest diggable spot within five blocks;
     * false if there is none.
     */
    private boolean beginErupt(ServerLevel level, LivingEntity prey) {
        // On failure nothing is started and false is returned, so the caller's action stays
        // unchanged.
        RandomSource random = worm.getRandom();
        Vec3 at = prey.position();
        if (prey.isShiftKeyDown()) {
            // Sneaking blurs the aim.
            double blur = phaseTwo() ? 1.6 : 2.6;
            double a = random.nextDouble() * Math.PI * 2;
            at = at.add(Math.cos(a) * blur, 0, Math.sin(a) * blur);
        }
        // Undiggable ground: search rings of growing radius for a spot that is.
        if (!diggable(level, at.x, at.y, at.z)) {
            Vec3 found = null;
            // Searches rings of radius 2, 3, 4 and 5, each at 12 points 30 degrees apart. The
            // first diggable point wins, so the nearest ring is preferred.
            for (int r = 2; r <= 5 && found == null; r++) {
                for (int k = 0; k < 12; k++) {
                    double a = Math.PI * 2 * k / 12.0;
                    if (diggable(level, at.x + Math.cos(a) * r, at.y, at.z + Math.sin(a) * r)) {
                        found = at.add(Math.cos(a) * r, 0, Math.sin(a) * r);
                        break;
                    }
                }
            }
            if (found == null) return false;
            at = found;
        }
        // The lock is placed at the standable height there, so later offsets such as -7.875 and
        // +10 are measured from the surface.
        lock = new Vec3(at.x, ground(level, at.x, at.y, at.z), at.z);
        start(UndermawEntity.Action.ERUPT_WARN);
        level.playSound(null, lock.x, lock.y, lock.z, Undermaw.RUMBLE.get(), SoundSource.HOSTILE, 3, 0.5f);
        return true;
    }

    /** The ground cracks over the marked spot while the worm burrows beneath it. */
    private void eruptWarn(ServerLevel level) {
        int warn = phaseTwo() ? ERUPT_WARN_2 : ERUPT_WARN;
        // It burrows to the spot from wherever it is.
        steer(lock.add(0, -7.875, 0), 1.2, 0.3);
        worm.faceAt = lock.add(0, 10, 0);
        // The crack ring shrinks as the warning runs: 2.6 at t 0 and 1.64 at t 24 (1.96 at t 16 in
        // phase two).
        double grow = 2.6 - t * 0.04;
        crackRing(level, lock, grow, 14);
        if (t % 6 == 0) burst(level, lock, 6, 0.8);

        if (t >= warn) {
            // Started inside the handler, so erupt first runs next tick with t 1.
            start(UndermawEntity.Action.ERUPT);
            // The burst: straight up. Gravity brings it back down.
            velocity(new Vec3(0, 1.5, 0));
            worm.faceAt = lock.add(0, 20, 0);
        }
    }

    /** The head bursts out of the ground at the marked spot, then falls back in. */
    private void erupt(ServerLevel level) {
        Vec3 h = worm.head();
        boolean p2 = phaseTwo();
        if (t < 9) {
            // Noses out over the spot before it commits.
            velocity(new Vec3((lock.x - h.x) * 0.3, 1.5, (lock.z - h.z) * 0.3));
            worm.faceAt = h.add(0, 10, 0);
        } else {
            worm.faceAt = null;
            // Mid-air, damp the sideways drift and pull the body back over the spot.
            Vec3 v = worm.getDeltaMovement();
            // After that, horizontal speed decays by 10% per tick plus a 0.036 nudge toward the
            // spot, measured from segment 4. This keeps the rising body over the hole.
            Vec3 side = horizontal(lock.subtract(worm.segment(4))).scale(0.18);
            velocity(new Vec3(v.x * 0.9 + side.x * 0.2, v.y, v.z * 0.9 + side.z * 0.2));
            // From 1.5 upward at 0.1 per tick, the rise stalls about 15 ticks later and the worm
            // then falls back.
            fall(0.1);
        }

        if (t == 5) {
            // The eruption.
            burst(level, lock, 90, 1.6);
            level.playSound(null, lock.x, lock.y, lock.z, Undermaw.EMERGE.get(), SoundSource.HOSTILE, 4, 0.6f);
            level.playSound(null, lock.x, lock.y, lock.z, Undermaw.BITE.get(), SoundSource.HOSTILE, 3, 0.6f);
            // In phase two, a player right at the centre is swallowed; everyone else in reach is struck.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(lock, lock).inflate(2.8, 4, 2.8),
                    this::isFoe)) {
                double d = horizontalDist(e.position(), lock);
                if (d > 2.8) continue;
                // Swallowing takes priority over damage. The return skips every remaining entity
                // and the rest of this tick.
                if (p2 && e instanceof Player && d < 1.4 && worm.held() == null) {
                    worm.hold(e);
                    level.playSound(null, e.getX(), e.getY(), e.getZ(), Undermaw.GULP.get(), SoundSource.HOSTILE, 3, 0.6f);
                    start(UndermawEntity.Action.DEVOUR);
                    return;
                }
                // The 40-tick window exceeds the time left in the action, so each entity takes the
                // eruption hit once.
                if (hit(level, e, p2 ? ERUPT_DAMAGE_2 : ERUPT_DAMAGE, 40)) knock(e, horizontal(e.position().subtract(lock)), 0.6, 1.1);
            }
        }

        // The body rising behind the head strikes too.
        if (t > 5 && t < 22) bodyContact(level, 10f, BODY_DAMAGE, 0.8);

        // The t > 12 guard stops the still-buried start of the eruption from counting as the dive
        // back in.
        if (t > 12 && worm.isHeadBuried()) {
            burst(level, h, 30, 1.2);
            level.playSound(null, h.x, h.y, h.z, Undermaw.BURROW.get(), SoundSource.HOSTILE, 2.5f, 0.7f);
            finish(50);
            return;
        }
        if (t >= ERUPT) finish(50);
    }

    // ============ devour (phase 2) ============

    private void devour(ServerLevel level) {
        LivingEntity victim = worm.held();
        Vec3 h = worm.head();
        // Rise over the spot and hold there, head bowed.
        double top = ground(level, h.x, h.y, h.z) + 7;
        steer(new Vec3(lock.x, top, lock.z), 0.4, 0.2);
        worm.faceAt = h.add(worm.lookDir().multiply(1, 0, 1).add(0, -0.3, 0).scale(4));

        // If the held victim is gone, the worm keeps hovering this tick and then ends with a
        // 40-tick breather.
        if (victim == null) { finish(40); return; }

        // Grinding.
        if (t % 10 == 0) {
            // Grinding deals 3 damage at t 10, 20 … 70. At t 70 it runs before the release below,
            // for seven grinds in all.
            victim.hurtServer(level, worm.damageSources().mobAttack(worm), 3f);
            level.playSound(null, h.x, h.y, h.z, Undermaw.CHOMP.get(), SoundSource.HOSTILE, 2, 0.7f);
            level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, victim.getX(), victim.getY(0.5), victim.getZ(), 3, 0.3, 0.3, 0.3, 0.05);
        }
        // gagDamage is kept by the entity, not here. Reaching 36 ends the devour early, and the
        // worm becomes stunned instead of getting its breather.
        if (worm.gagDamage >= GAG) {
            worm.spitOut(level, 1.0, true);
            Undermaw.roar(level, h.x, h.y, h.z, 3, 1.2f);
            start(UndermawEntity.Action.STUNNED);
            return;
        }
        if (t >= DEVOUR) {
            // A full hold ends with one more 6-damage hit after the release.
            worm.spitOut(level, 1.6, false);
            victim.hurtServer(level, worm.damageSources().mobAttack(worm), 6f);
            finish(40);
        }
    }

    private void stunned(ServerLevel level) {
        Vec3 h = worm.head();
        double floor = ground(level, h.x, h.y, h.z);
        // The head sinks to 0.2 blocks above the floor under it.
        steer(new Vec3(h.x, floor + 0.2, h.z), 0.3, 0.15);
        worm.faceAt = h.add(worm.lookDir().multiply(1, 0, 1).scale(3)).add(0, -1.5, 0); // stares at the ground, reeling
        if (t % 10 == 0) level.sendParticles(ParticleTypes.CRIT, h.x, h.y + 1.5, h.z, 6, 0.8, 0.3, 0.8, 0.0);
        // The stun lasts 70 ticks, then a 30-tick breather (21 in phase two).
        if (t >= STUNNED) finish(30); // the window is the reward
    }

    // ============ breach ============

    private void startBreach(ServerLevel level, LivingEntity prey) {
        // Launch from twelve blocks out on the worm's side of the prey.
        Vec3 from = horizontal(worm.head().subtract(prey.position()));
        Vec3 launch = prey.position().add(from.scale(12));
        aux = new Vec3(launch.x, ground(level, launch.x, prey.getY(), launch.z), launch.z);
        // This first lock is the prey's position now; breachWarn then drifts it toward the live
        // target.
        lock = prey.position();
        // The streak is counted when the breach starts.
        breachesInRow++;
        start(UndermawEntity.Action.BREACH_WARN);
    }

    private void breachWarn(ServerLevel level) {
        // Move into position underground.
        steer(aux.add(0, -4, 0), 1.0, 0.25);
        // Closing 15% of the gap each tick lets the landing point follow a moving target, though
        // it lags behind.
        if (target != null) lock = lock.lerp(target.position(), 0.15); // keeps tracking the target
        // A wake of debris runs from the launch spot toward the target over the warning.
        Vec3 dir = horizontal(lock.subtract(aux));
        // The wake's share of the path grows as t / 30 and stops at 1, so it reaches the target on
        // the launch tick.
        double along = Math.min(1, t / 30.0) * aux.distanceTo(lock);
        Vec3 wake = aux.add(dir.scale(along));
        burst(level, wake, 4, 0.5);
        if (t % 8 == 0) level.playSound(null, wake.x, wake.y, wake.z, Undermaw.SLITHER.get(), SoundSource.HOSTILE, 2, 0.7f);

        if (t >= BREACH_WARN) {
            // Ballistic launch: aim the arc to land on the target.
            Vec3 h = worm.head();
            // g matches the fall(0.08) applied in breach, so the arc computed here is the arc
            // flown. Example: head at y 60 and target at y 64 give apex 71. vy = sqrt(0.16 * 11) ≈
            // 1.33, tUp ≈ 16.6 and tDown = sqrt(14 / 0.08) ≈ 13.2. A 12-block gap then needs about
            // 0.40 per tick horizontally.
            double g = 0.08;
            // The apex is always 7 above the higher of the head and the target.
            double apex = Math.max(h.y, lock.y) + 7;
            double vy = Math.sqrt(2 * g * (apex - h.y));
            double tUp = vy / g;
            double tDown = Math.sqrt(2 * Math.max(0.5, apex - lock.y) / g);
            Vec3 flat = new Vec3(lock.x - h.x, 0, lock.z - h.z);
            Vec3 vh = flat.scale(1.0 / (tUp + tDown));
            velocity(new Vec3(vh.x, vy, vh.z));
            burst(level, h, 70, 1.4);
            level.playSound(null, h.x, h.y, h.z, Undermaw.EMERGE.get(), SoundSource.HOSTILE, 4, 0.7f);
            start(UndermawEntity.Action.BREACH);
        }
    }

    /**
     * The same 0.08 gravity the launch was solved for.
     */
    private void breach(ServerLevel level) {
        fall(0.08);
        bodyContact(level, BREACH_DAMAGE, BODY_DAMAGE, 1.0); // the whole length flies, and tears

        Vec3 h = worm.head();
        // It lands by diving: when the head goes under, the shockwave leaves from there.
        if (t > 8 && worm.isHeadBuried()) {
            burst(level, h, 80, 2.0);
            level.playSound(null, h.x, h.y, h.z, Undermaw.TREMOR.get(), SoundSource.HOSTILE, 3.5f, 0.7f);
            // The landing shockwave reaches 4.5 blocks and deals 12 damage, once per entity.
            for (LivingEntity e : near(level, h, 4.5)) {
                if (hit(level, e, BREACH_DAMAGE * 0.75f, 30)) knock(e, horizontal(e.position().subtract(h)), 0.9, 0.6);
            }
            // Phase two passes 30, which finish() shortens again to 21.
            finish(phaseTwo() ? 30 : 45);
            return;
        }
        if (t >= BREACH_MAX) finish(40);
    }

    // ============ rear ============

    private void startRear(ServerLevel level, LivingEntity prey, boolean spit) {
        Vec3 from = horizontal(worm.head().subtract(prey.position()));
        // Spit rears stand 10 blocks out from the prey, lunge rears 7.
        Vec3 at = prey.position().add(from.scale(spit ? 10 : 7));
        // The rear spot is placed at the standable height there; REAR_HEIGHT is measured from it.
        aux = new Vec3(at.x, ground(level, at.x, prey.getY(), at.z), at.z);
        spitAfterRear = spit;
        start(UndermawEntity.Action.REAR);
    }

    /**
     * Surface at the rear spot, rise and sway with a roar, then lunge if the prey is close and no
     * spit was asked for, otherwise spit.
     */
    private void rear(ServerLevel level) {
        // The prey is re-read every tick, so it can become null mid-rear.
        LivingEntity prey = target;
        Vec3 h = worm.head();
        if (t < REAR_RISE) {
            Vec3 top = aux.add(0, REAR_HEIGHT, 0);
            // Travel underground to the spot before rising.
            if (horizontalDist(h, aux) > 2 && h.y < aux.y - 1) {
                steer(aux.add(0, -3, 0), 1.0, 0.3);
            } else {
                steer(top, 0.8, 0.25);
            }
            // Debris bursts once at t 10, and again on any tick the head is within the band around
            // the surface.
            if (t == 10 || (h.y > aux.y - 0.5 && h.y < aux.y + 0.6)) {
                burst(level, aux, 20, 1.0);
            }
            return;
        }
        // Standing on its own spot now, swaying.
        double sway = Math.sin(t * 0.25) * 1.2;
        Vec3 facing = prey == null ? worm.lookDir() : horizontal(prey.position().subtract(aux));
        Vec3 top = aux.add(-facing.z * sway, REAR_HEIGHT + Math.sin(t * 0.17) * 0.5, facing.x * sway);
        steer(top, 0.5, 0.25);
        if (prey != null) worm.faceAt = prey.position().add(0, prey.getBbHeight() * 0.6, 0);

        if (t == REAR_RISE) Undermaw.roar(level, h.x, h.y, h.z, 2.5f, 0.9f);

        if (t < REAR_RISE + REAR_HOLD) return;
        // A prey lost during the hold ends the rear with a 30-tick breather.
        if (prey == null) { finish(30); return; }
        double dist = prey.position().distanceTo(h);
        // A lunge needs no spit requested and the prey within 15 blocks of the head in 3D.
        // Anything else spits.
        boolean gun = !spitAfterRear && !(dist > 15);
        if (gun) {
            // The lunge aims at the prey's mid-body, and the windup may refine this for its first
            // 10 ticks.
            lock = prey.position().add(0, prey.getBbHeight() * 0.5, 0);
            start(UndermawEntity.Action.LUNGE_WINDUP);
        } else {
            start(UndermawEntity.Action.SPIT);
        }
    }

    // ============ lunge ============

    /** Coil back along the approach line, bend, then hold still and FACE the target — the telegraph. */
    private void lungeWindup(ServerLevel level) {
        Vec3 h = worm.head();
        // After t 10 the aim freezes, so a target that keeps moving can step out of the line
        // during the last 4 ticks.
        if (target != null && t < 10) lock = target.position().add(0, target.getBbHeight() * 0.5, 0);
        // Draw back away from the target.
        Vec3 back = horizontal(h.subtract(lock));
        // Each tick aims 1.5 blocks further away from the target and 0.6 higher, at a slow 0.3.
        steer(h.add(back.scale(1.5)).add(0, 0.6, 0), 0.3, 0.3);
        worm.faceAt = lock;
        if (t == 2) level.playSound(null, h.x, h.y, h.z, Undermaw.AMBIENT.get(), SoundSource.HOSTILE, 3, 1.3f);
        if (t >= LUNGE_WINDUP) {
            Vec3 dir = lock.subtract(h).normalize();
            // The lunge flies a straight line at 1.55 per tick, or 1.8 in phase two.
            velocity(dir.scale(phaseTwo() ? 1.8 : 1.55));
            start(UndermawEntity.Action.LUNGE);
            // faceAt is set after start(), which would otherwise clear it.
            worm.faceAt = lock.add(dir.scale(10)); // doesn't swerve with the target
        }
    }

    private void lunge(ServerLevel level) {
        Vec3 maw = worm.maw();
        for (LivingEntity e : near(level, maw, 2.4)) {
            // Since start() cleared hitTimes, any recorded id means that entity was already bitten
            // this lunge, so each entity is bitten at most once whatever the elapsed time.
            if (!hitTimes.containsKey(e.getId())) {
                hitTimes.put(e.getId(), t);
                bite(level, e, phaseTwo() ? BITE_DAMAGE_2 : BITE_DAMAGE);
            }
        }
        // Head damage is 0 because the maw bite above covers the head. Bitten entities are also
        // skipped by segment hits for 14 ticks, since the map is shared.
        bodyContact(level, 0, BODY_DAMAGE, 0.6); // the body sweeps along behind the bite

        // After a few ticks the lunge slows and drops.
        if (t > 6) {
            Vec3 v = worm.getDeltaMovement();
            // Each tick keeps 92% of horizontal speed and loses 0.12 vertically.
            velocity(new Vec3(v.x * 0.92, v.y - 0.12, v.z * 0.92));
        }
        // The lunge ends when the head dives under after t 4, or at t 34.
        if ((t > 4 && worm.isHeadBuried()) || t >= 34) {
            burst(level, worm.head(), 30, 1.0);
            finish(40);
        }
    }

    // ============ spit ============

    /** Stay reared over the spot and lob stones at the prey. */
    private void spit(ServerLevel level) {
        LivingEntity prey = target;
        Vec3 h = worm.head();
        // The worm holds at the rear spot's top with slower steering than during the rise.
        steer(aux.add(0, REAR_HEIGHT, 0), 0.4, 0.2);
        if (prey != null) worm.faceAt = prey.position().add(0, prey.getBbHeight() * 0.5, 0);

        // A spread of stones per volley; phase two adds a third volley.
        boolean volley = t == 12 || t == 22 || (phaseTwo() && t == 30);
        if (volley && prey != null) {
            Vec3 maw = worm.maw();
            int count = phaseTwo() ? 6 : 5;
            for (int i = 0; i < count; i++) {
                // Only the first stone of each volley passes 0 for this argument; the rest pass
                // 0.09.
                UndermawSpit.shoot(level, worm, maw, prey, i == 0 ? 0 : 0.09, SPIT_DAMAGE, false);
            }
            level.playSound(null, maw.x, maw.y, maw.z, Undermaw.SPIT_SOUND.get(), SoundSource.HOSTILE, 3, 0.6f);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.GRAVEL.defaultBlockState()),
                    maw.x, maw.y, maw.z, 20, 0.5, 0.5, 0.5, 0.2);
        }
        if (t >= SPIT) {
            // Finishing pushes the head down and slightly forward so it sinks back in.
            velocity(new Vec3(0, -0.6, 0).add(worm.lookDir().multiply(0.4, 0, 0.4)));
            finish(45);
            burst(level, h, 20, 1.0);
        }
    }

    // ============ coil ============

    private void startCoil(ServerLevel level, LivingEntity prey) {
        lock = prey.position();
        Vec3 from = horizontal(worm.head().subtract(prey.position()));
        // The spiral starts at the angle of the head seen from the prey, so it begins where the
        // worm already is.
        coilAngle = Math.atan2(from.z, from.x);
        coilRadius = COIL_START;
        // The cooldown is set on start, so a coil that is cut short still counts.
        coilCooldown = phaseTwo() ? 360 : 460; // a coil is a commitment, and rare
        start(UndermawEntity.Action.COIL);
        level.playSound(null, lock.x, lock.y, lock.z, Undermaw.SLITHER.get(), SoundSource.HOSTILE, 3, 0.5f);
    }

    /** Spiral in around the target, then crush. */
    private void coil(ServerLevel level) {
        // The centre creeps 2% per tick toward the target.
        if (target != null) lock = lock.lerp(target.position(), 0.02);
        // The loops tighten and the angular speed rises as the radius shrinks.
        int duration = phaseTwo() ? COIL_MAX - 25 : COIL_MAX;
        // Progress hits 1 at duration - 20, which leaves the last 20 ticks at the tightest radius.
        double progress = Math.min(1.0, (double) t / (duration - 20));
        // Ease the radius so the spiral spends time wide and then closes quickly.
        coilRadius = Mth.lerp(progress * progress * 0.4 + progress * 0.6, COIL_START, COIL_END);
        double speed = phaseTwo() ? 1.0 : 0.85;
        // Dividing by the radius keeps the travel along the loop near speed blocks per tick. At
        // radius 13 with speed 0.85 the step is 0.065 radians; at 3.2 it is about 0.27.
        coilAngle += speed / coilRadius;
        double floor = ground(level, lock.x, lock.y, lock.z);
        // The height swings between about -1.5 and 2.3 above the floor.
        double rise = Math.sin(coilAngle * 3) * 1.9 + 0.4; // three ripples per loop
        Vec3 point = new Vec3(lock.x + Math.cos(coilAngle) * coilRadius, floor + rise, lock.z + Math.sin(coilAngle) * coilRadius);
        steer(point, speed * 1.4, 0.5);

        if (t % 6 == 0) {
            Vec3 h = worm.head();
            level.playSound(null, h.x, h.y, h.z, Undermaw.SLITHER.get(), SoundSource.HOSTILE, 2, 0.6f + worm.getRandom().nextFloat() * 0.2f);
        }
        // Whatever the loops pass through gets whipped.
        for (int i = -1; i < WormBody.SEGMENTS; i++) {
            if (worm.isPartBuried(i)) continue;
            Vec3 s = i < 0 ? worm.head() : worm.segment(i);
            // The head (index -1) uses a fixed reach.
            double r = (i < 0 ? WormBody.HEAD_RADIUS : WormBody.RADIUS[i]) + 0.8;
            for (LivingEntity e : near(level, s, r)) {
                if (hit(level, e, COIL_DAMAGE, 12)) {
                    // Victims are knocked toward the centre rather than away, which keeps them
                    // inside the closing spiral.
                    knock(e, horizontal(lock.subtract(e.position())), 0.7, 0.3);
                    if (phaseTwo()) e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 1));
                }
            }
        }
        if (t >= duration) {
            start(UndermawEntity.Action.CRUSH);
            // faceAt is set after start(), which would otherwise clear it.
            worm.faceAt = lock;
        }
    }

    // ============ crush ============

    private void crush(ServerLevel level) {
        Vec3 h = worm.head();
        // The head holds 1.5 above the locked spot.
        steer(lock.add(0, 1.5, 0), 0.6, 0.3);
        worm.faceAt = lock;
        if (t == 8) {
            Undermaw.roar(level, h.x, h.y, h.z, 3, 0.8f);
            level.playSound(null, lock.x, lock.y, lock.z, Undermaw.CRUSH.get(), SoundSource.HOSTILE, 4, 0.6f);
            // Everyone in range is struck and slowed.
            for (LivingEntity e : near(level, lock.add(0, 1, 0), 5.4)) {
                if (hit(level, e, phaseTwo() ? CRUSH_DAMAGE_2 : CRUSH_DAMAGE, 40)) {
                    e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1));
                    level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, e.getX(), e.getY(0.5), e.getZ(), 10, 0.3, 0.4, 0.3, 0.1);
                }
            }
            burst(level, lock, 60, 2.5);
        }
        // Then a bite for anything right at the mouth.
        if (t == 14) {
            // The bite here is not rate-limited, but it fires only on t 14.
            for (LivingEntity e : near(level, worm.maw(), 2.6)) bite(level, e, phaseTwo() ? BITE_DAMAGE_2 : BITE_DAMAGE);
        }
        if (t >= CRUSH) {
            // A 0.6 downward push sends the worm back into the ground.
            velocity(new Vec3(0, -0.6, 0)); // slams back into the ground
            finish(50);
        }
    }

    // ============ tremor ============

    private void startTremor(ServerLevel level, LivingEntity prey) {
        // The tremor centre is the surface under the prey, fixed for the whole move.
        lock = new Vec3(prey.getX(), ground(level, prey.getX(), prey.getY(), prey.getZ()), prey.getZ());
        start(UndermawEntity.Action.TREMOR);
    }

    /**
     * The Maw circles under the spot and sends out expanding shockwave rings: three, or four in
     * phase two.
     */
    private void tremor(ServerLevel level) {
        double a = t * 0.5;
        // The worm circles 3 blocks around and 5 below the centre, at 0.5 radians per tick (about
        // 12.6 ticks per loop).
        steer(lock.add(Math.cos(a) * 3, -5, Math.sin(a) * 3), 1.0, 0.3);

        // Wave start ticks: 16, 32 and 48, or 14, 26, 38 and 50 in phase two.
        int[] waves = phaseTwo() ? new int[]{14, 26, 38, 50} : new int[]{16, 32, 48};
        for (int w : waves) {
            if (t == w) {
                rings.add(new Ring(lock, worm.tickCount, phaseTwo() ? TREMOR_DAMAGE + 2 : TREMOR_DAMAGE));
                level.playSound(null, lock.x, lock.y, lock.z, Undermaw.TREMOR.get(), SoundSource.HOSTILE, 4, 0.5f);
                burst(level, lock, 40, 2.0);
            }
        }
        // Scattered debris appears every 4 ticks at a Gaussian offset with a spread of about 4
        // blocks.
        if (t % 4 == 0) burst(level, lock.add(worm.getRandom().nextGaussian() * 4, 0, worm.getRandom().nextGaussian() * 4), 6, 0.6);
        if (t >= TREMOR) finish(40);
    }

    private void tickRings(ServerLevel level) {
        if (rings.isEmpty()) return;
        Iterator<Ring> it = rings.iterator();
        while (it.hasNext()) {
            Ring ring = it.next();
            // Age comes from tickCount, not t, so rings are independent of whatever action is
            // running.
            int age = worm.tickCount - ring.born;
            // Growing 0.65 per tick, a ring passes 20 blocks at age 31 and is removed before
            // drawing.
            double r = age * 0.65; // ~13 blocks/second
            double prev = Math.max(0, (age - 1) * 0.65);
            if (r > 20) { it.remove(); continue; }

            // The live ring, drawn in the soil it's tearing up.
            int points = 8 + (int) (r * 5);
            for (int i = 0; i < points; i++) {
                double a = Math.PI * 2 * i / points;
                double x = ring.centre.x + Math.cos(a) * r;
                double z = ring.centre.z + Math.sin(a) * r;
                double y = ground(level, x, ring.centre.y, z);
                BlockState s = level.getBlockState(BlockPos.containing(x, y - 0.5, z));
                if (!s.isAir() && (i % 2) == (age % 2)) {
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s), x, y + 0.1, z, 1, 0.1, 0.1, 0.1, 0.1);
                }
            }

            // What the line passed over this tick.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(ring.centre, ring.centre).inflate(r + 1, 8, r + 1),
                    this::isFoe)) {
                double d = horizontalDist(e.position(), ring.centre);
                // The struck band runs from last tick's radius minus 0.6 to this tick's radius
                // plus 0.6, so every spot the line swept this tick is covered.
                if (d < prev - 0.6 || d > r + 0.6) continue;
                double floor = ground(level, e.getX(), e.getY() - 0.5, e.getZ());
                // Height is measured against the ring's centre, not the entity's own floor.
                double height = e.getY() - ring.centre.y;
                // Grounded entities more than 2.5 above the centre are shoved in a random
                // direction instead of hurt.
                if (height > 2.5 && e.onGround()) {
                    // Standing well above the ring's centre: shoved in a random direction instead of hurt.
                    double a = worm.getRandom().nextDouble() * Math.PI * 2;
                    knock(e, new Vec3(Math.cos(a), 0, Math.sin(a)), 0.9, 0.5);
                } else if (e.onGround() && e.getY() - floor < 0.6) {
                    if (e.hurtServer(level, worm.damageSources().mobAttack(worm), ring.damage)) {
                        knock(e, horizontal(e.position().subtract(ring.centre)), 0.4, 0.6);
                    }
                }
            }
        }
    }

    // ============ sinkhole ============

    /** Circle under the target and drag everything nearby toward the centre, then erupt there. */
    private void startSinkhole(ServerLevel level, LivingEntity prey) {
        // The sinkhole centre is the surface under the prey, kept fixed.
        lock = new Vec3(prey.getX(), ground(level, prey.getX(), prey.getY(), prey.getZ()), prey.getZ());
        sinkholeCooldown = 400; // keep it rare
        start(UndermawEntity.Action.SINKHOLE);
        level.playSound(null, lock.x, lock.y, lock.z, Undermaw.RUMBLE.get(), SoundSource.HOSTILE, 4, 0.4f);
    }

    private void sinkhole(ServerLevel level) {
        // The worm circles 2.5 blocks around and 5 below the centre.
        double a = t * 0.4;
        steer(lock.add(Math.cos(a) * 2.5, -5, Math.sin(a) * 2.5), 1.0, 0.3);
        double radius = 7;

        // Sliding ground spiralling inward.
        for (int i = 0; i < 10; i++) {
            double ang = t * 0.3 + i * Math.PI * 2 / 10;
            // Each of 10 streams slides from radius 7 to 0 over 20 ticks, offset by a tenth each.
            // Example: stream 0 at t 10 sits at 7 × (1 - 0.5) = 3.5.
            double r = radius * (1 - ((t * 0.05 + i * 0.1) % 1));
            Vec3 p = lock.add(Math.cos(ang) * r, 0.1, Math.sin(ang) * r);
            BlockState s = groundBlock(level, p);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s), p.x, p.y, p.z, 2, 0.1, 0.05, 0.1, 0.02);
        }
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(lock, lock).inflate(radius, 4, radius), this::isFoe)) {
            Vec3 in = lock.subtract(e.position()).multiply(1, 0, 1);
            double d = in.length();
            // Entities within 0.3 of the centre are skipped, which keeps d away from zero in the
            // division below.
            if (d > radius || d < 0.3) continue;
            // The pull is 0.05 at the rim, rising to 0.1 at the centre.
            double pull = 0.05 + 0.05 * (1 - d / radius);
            e.push(in.x / d * pull, 0, in.z / d * pull);
            e.syncVelocity = true;
        }
        // Cracks open at the centre before it erupts.
        if (t >= 50 && t < SINKHOLE) crackRing(level, lock, 2.2, 12);

        if (t >= SINKHOLE) {
            // Burst up through the centre.
            start(UndermawEntity.Action.ERUPT);
            velocity(new Vec3(0, 1.5, 0));
        }
    }

    // ============ spines ============

    /** Fire bone spines at a lancer and at players clinging to the body. */
    private void spines(ServerLevel level) {
        // The worm slows while the spines rise.
        Vec3 v = worm.getDeltaMovement();
        // The worm keeps 80% of its velocity each tick.
        velocity(v.scale(0.8));

        // What's being answered: the lancer and anyone clinging to the body.
        List<LivingEntity> victims = new ArrayList<>();
        // Victims are rebuilt every tick, and huggers() keeps updating the hug counts while spines
        // runs.
        if (worm.lanceRiposte != null && worm.lanceRiposte.isAlive()) victims.add(worm.lanceRiposte);
        List<Player> close = huggers(level);
        if (close != null) victims.addAll(close);

        if (t == 2) level.playSound(null, worm.getX(), worm.getY(), worm.getZ(), Undermaw.SPINES.get(), SoundSource.HOSTILE, 3, 0.7f);
        // Bones rising along the spine.
        if (t < 12) {
            // Spines rise on every second segment, and only on exposed ones.
            for (int i = 0; i < WormBody.SEGMENTS; i += 2) {
                if (worm.isPartBuried(i)) continue;
                Vec3 s = worm.segment(i);
                level.sendParticles(ParticleTypes.CRIT, s.x, s.y + WormBody.RADIUS[i], s.z, 2, 0.4, 0.2, 0.4, 0.0);
            }
        }
        // Fire: two volleys at the victims from the nearest exposed part. A riding victim is
        // knocked off its mount by the first.
        if (t == 12 || t == 18) {
            for (LivingEntity e : victims) {
                Vec3 from = nearestExposed(e.position());
                Vec3 to = e.position().add(0, e.getBbHeight() * 0.6, 0);
                Vec3 line = to.subtract(from);
                // A bone trail is drawn every half block from the firing point to the victim.
                for (double d = 0; d < line.length(); d += 0.5) {
                    Vec3 p = from.add(line.normalize().scale(d));
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BONE_BLOCK.defaultBlockState()),
                            p.x, p.y, p.z, 1, 0.0, 0.0, 0.0, 0.0);
                }
                if (e.hurtServer(level, worm.damageSources().mobAttack(worm), SPINE_DAMAGE)) {
                    knock(e, horizontal(line), 0.7, 0.3);
                    // Only the first volley unseats a rider.
                    if (e.isPassenger() && t == 12) e.stopRiding();
                }
            }
            level.playSound(null, worm.getX(), worm.getY(), worm.getZ(), Undermaw.SPINES.get(), SoundSource.HOSTILE, 3, 1.1f);
        }
        if (t >= SPINES) {
            // Clearing the riposte and the hug counts stops react from restarting spines right
            // away, as does the 120-tick cooldown.
            worm.lanceRiposte = null;
            hugging.clear();
            spinesCooldown = 120;
            finish(20);
        }
    }

    private Vec3 nearestExposed(Vec3 to) {
        // The head is the starting candidate even when buried; exposed segments replace it only if
        // closer.
        Vec3 best = worm.head();
        double bestD = best.distanceToSqr(to);
        for (int i = 0; i < WormBody.SEGMENTS; i++) {
            if (worm.isPartBuried(i)) continue;
            double d = worm.segment(i).distanceToSqr(to);
            if (d < bestD) { bestD = d; best = worm.segment(i); }
        }
        return best;
    }

    // ============ catch (smashers) ============

    /**
     * Surge at a mace wielder falling onto the worm, grab them on contact, chew a while and spit
     * them out.
     */
    private void catchSmasher(ServerLevel level) {
        LivingEntity smasher = target;
        Vec3 h = worm.head();

        if (worm.held() == null) {
            // If the smasher is still not held after 20 ticks, the catch counts as a miss and gets
            // a 40-tick catch cooldown.
            if (smasher == null || t > 20) {
                catchCooldown = 40;
                finish(20); // missed, or the smasher is gone
                return;
            }
            // Surge at the smasher and grab them on contact.
            Vec3 aim = smasher.position().add(0, smasher.getBbHeight() * 0.5, 0);
            Vec3 dir = aim.subtract(h);
            // The surge speed is capped at 2.2 and never exceeds the remaining distance, so the
            // worm does not overshoot.
            velocity(dir.normalize().scale(Math.min(2.2, dir.length())));
            worm.faceAt = aim;
            if (t == 1) Undermaw.roar(level, h.x, h.y, h.z, 2.5f, 1.4f);
            // Contact means the maw within 2.4 blocks or the head within 2.0.
            if (worm.maw().distanceTo(aim) < 2.4 || h.distanceTo(aim) < 2.0) {
                worm.hold(smasher);
                smasher.resetFallDistance(); // cancels the stored smash
                level.playSound(null, aim.x, aim.y, aim.z, Undermaw.BITE.get(), SoundSource.HOSTILE, 3, 1.0f);
                smasher.hurtServer(level, worm.damageSources().mobAttack(worm), 4f);
                // Jumping t past 20 also means a held smasher no longer takes the miss branch.
                t = 21; // skip to the hold
            }
            return;
        }

        // Holding it: slow down and chew.
        velocity(worm.getDeltaMovement().scale(0.5));
        // Chewing sounds every 6 ticks until the release at t 44.
        if (t % 6 == 0) level.playSound(null, h.x, h.y, h.z, Undermaw.CHOMP.get(), SoundSource.HOSTILE, 2, 0.8f);
        if (t >= CATCH) {
            worm.spitOut(level, 1.5, true);
            catchCooldown = 60;
            finish(30);
        }
    }

    // ============ snatch (crystals and TNT) ============

    private void snatch(ServerLevel level) {
        Entity bomb = snatched;
        Vec3 h = worm.head();
        if (t < 12) {
            // If the bomb disappears before it is swallowed, the worm gets a short 10-tick
            // breather and 20 ticks of snatch cooldown.
            if (bomb == null || bomb.isRemoved()) { snatchCooldown = 20; finish(10); return; }
            Vec3 dir = bomb.position().subtract(h);
            // The surge speed is capped at 1.8 and never exceeds the remaining distance.
            velocity(dir.normalize().scale(Math.min(1.8, dir.length())));
            worm.faceAt = bomb.position();
            if (worm.maw().distanceTo(bomb.position()) < 2.6) {
                boolean crystal = bomb instanceof EndCrystal;
                bomb.discard();
                snatched = null;
                level.playSound(null, h.x, h.y, h.z, Undermaw.GULP.get(), SoundSource.HOSTILE, 3, 0.9f);
                // Jumping to t 12 ends the chase early once the bomb is swallowed.
                t = 12;
                // aux is reused as a flag: x = 1 means a crystal was swallowed, 0 means TNT.
                aux = new Vec3(crystal ? 1 : 0, 0, 0);
            }
            return;
        }
        if (snatched != null) { snatchCooldown = 20; snatched = null; finish(10); return; }
        velocity(worm.getDeltaMovement().scale(0.6));
        // The nearest player within 48 blocks is chosen, not the hunted target.
        Player victim = level.getNearestPlayer(worm, 48);
        if (victim != null) worm.faceAt = victim.position();
        // The bomb is spat only on t 22 and only at a valid foe. If no such player is present
        // then, nothing is spat.
        if (t == 22 && victim != null && isFoe(victim)) {
            GulletBomb.spit(level, worm, worm.maw(), victim, aux.x > 0.5); // comes back AT the player
            level.playSound(null, h.x, h.y, h.z, Undermaw.SPIT_SOUND.get(), SoundSource.HOSTILE, 3, 0.5f);
        }
        if (t >= SNATCH) {
            snatchCooldown = 30;
            snatched = null;
            finish(20);
        }
    }

    // ============ emerge ============

    /** Starts the emergence, shooting the head straight up. */
    void beginEmerge() {
        // Called from outside this goal. The upward velocity takes effect before the first emerge
        // tick.
        start(UndermawEntity.Action.EMERGE);
        velocity(new Vec3(0, 1.3, 0));
    }

    /** Burst out of the ground, hover and roar over the spot, then fall back in. */
    private void emerge(ServerLevel level) {
        Vec3 h = worm.head();
        // This is a reference check against Vec3.ZERO, the value lock starts with and the one roar
        // resets it to.
        if (lock == Vec3.ZERO) lock = h;
        // For 13 ticks the upward speed is forced to 1.3.
        if (t < 14) {
            velocity(new Vec3(0, 1.3, 0));
            worm.faceAt = h.add(0, 10, 0);
        } else if (t < 44) {
            // Hang twelve blocks over the ground, facing the nearest player.
            steer(new Vec3(lock.x, ground(level, lock.x, h.y - 10, lock.z) + 12, lock.z), 0.3, 0.2);
            Player p = level.getNearestPlayer(worm, 48);
            worm.faceAt = p != null ? p.position() : h.add(worm.lookDir().multiply(1, 0, 1).scale(4));
            if (t == 16) Undermaw.roar(level, h.x, h.y, h.z, 6, 0.6f);
        } else {
            worm.faceAt = null;
            fall(0.1);
        }
        // The emergence shockwave knocks foes within 6 blocks sideways and 4 vertically, with no
        // damage.
        if (t == 2) {
            burst(level, h, 120, 2.0);
            level.playSound(null, h.x, h.y, h.z, Undermaw.EMERGE.get(), SoundSource.HOSTILE, 5, 0.5f);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(h, h).inflate(6, 4, 6), this::isFoe)) {
                knock(e, horizontal(e.position().subtract(h)), 1.2, 0.5);
            }
        }
        // The move ends when the head is back under after t 46, or at t 90.
        if ((t > 46 && worm.isHeadBuried()) || t >= 90) {
            burst(level, h, 40, 1.2);
            finish(60);
        }
    }

    // ============ roar / phase two ============

    private void roar(ServerLevel level) {
        Vec3 h = worm.head();
        // Using t <= 1 captures the spot whether the roar began this tick with t 0 (from a phase
        // shift) or a tick later.
        if (t <= 1) lock = new Vec3(h.x, ground(level, h.x, h.y, h.z), h.z);
        // The worm rises 11 above the spot for 30 ticks, shakes until t 75, then falls.
        if (t < 30) {
            steer(lock.add(0, 11, 0), 1.0, 0.25);
        } else if (t < 75) {
            double shake = Math.sin(t * 1.3) * 0.6;
            steer(lock.add(shake, 11 + Math.sin(t * 0.4), -shake), 0.5, 0.4);
            Player p = level.getNearestPlayer(worm, 64);
            if (p != null) worm.faceAt = p.position();
        } else {
            worm.faceAt = null;
            fall(0.1);
        }
        if (t == 32) Undermaw.roar(level, h.x, h.y, h.z, 7, 0.5f);
        // Phase two begins at t 44; phaseTwo() reads true from then on.
        if (t == 44) {
            worm.enterPhaseTwo(level);
            level.playSound(null, h.x, h.y, h.z, Undermaw.CRUSH.get(), SoundSource.HOSTILE, 5, 0.5f);
            // The lava cracks breaking along the skin.
            for (int i = 0; i < WormBody.SEGMENTS; i += 2) {
                Vec3 s = worm.segment(i);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.DEEPSLATE_TILES.defaultBlockState()),
                        s.x, s.y, s.z, 25, 1.2, 1.2, 1.2, 0.3);
                level.sendParticles(ParticleTypes.LAVA, s.x, s.y, s.z, 4, 1.0, 1.0, 1.0, 0.0);
            }
            // A ring of plates thrown outward from the head.
            RandomSource random = worm.getRandom();
            for (int i = 0; i < 12; i++) {
                double a = Math.PI * 2 * i / 12.0;
                // Plates go out with 0.5 horizontal speed and 0.6–0.9 upward, spawned 2 blocks out
                // from the head along that direction.
                Vec3 out = new Vec3(Math.cos(a) * 0.5, 0.6 + random.nextDouble() * 0.3, Math.sin(a) * 0.5);
                UndermawSpit.throwPlate(level, worm, h.add(out.scale(2.0)), out);
            }
            // Knock everything nearby away.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(lock, lock).inflate(9, 14, 9), this::isFoe)) {
                knock(e, horizontal(e.position().subtract(lock)), 1.4, 0.5);
            }
        }
        if ((t > 80 && worm.isHeadBuried()) || t >= 120) {
            burst(level, h, 50, 1.5);
            // Resetting to Vec3.ZERO lets a later emerge take its own spot.
            lock = Vec3.ZERO;
            finish(40);
        }
    }

    @Override
    public void stop() {
        worm.faceAt = null;
    }
}
