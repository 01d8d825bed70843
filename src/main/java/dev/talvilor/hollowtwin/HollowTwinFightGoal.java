/*
 * Runs the twin's whole fight from one per-tick loop. Each tick counts down every cooldown, reads
 * the target's crouching and blocking, and checks whether a thrown pearl has landed. It then lets
 * emergencies (totem, crystal, shield break, mace smash, fall) replace the current move, and
 * finally runs the tick method for the current state. The NONE state runs chase, which chooses the
 * next move by calling a start or enter helper; that move then advances each tick through
 * stateTicks. Every move returns to NONE through enter or finish.
 */
package dev.talvilor.hollowtwin;

import dev.talvilor.LongRangeHurtByTargetGoal;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The twin's combat brain.
 * <p>
 * It decides how to reach the target - walk, sprint, hop, strafe around it, pearl, pillar,
 * bridge - and runs the combat moves themselves, each a small state machine driven by
 * {@link #stateTicks}. Phase two keeps every phase-one move and adds a spinning area sweep,
 * echo summons, healing and a phase-two sword (see {@link MirrorFigure#sword}).
 * <p>
 * Everything that flies (arrows, pearls) is aimed with simple ballistic math.
 */
final class HollowTwinFightGoal extends Goal {

    // Move timings in ticks.
    private static final int SLASH_LENGTH = 10;      // combo window before the next slash may chain
    /**
     * Impact tick for the first two slashes: damage is dealt on the tick stateTicks equals this,
     * and the forward nudge runs only before it.
     */
    private static final int SLASH_HIT = 5;
    private static final int FINISHER_LENGTH = 16;
    private static final int FINISHER_HIT = 9;
    /**
     * Safety cap for the jump attack: it ends here even if the twin never registers as landed.
     */
    private static final int CRIT_MAX = 30;
    private static final int LUNGE_WINDUP = 10;      // the telegraph, locked direction until release
    private static final int LUNGE_DASH = 7;
    private static final int LUNGE_LENGTH = 15;
    /**
     * The spin sweeps only while stateTicks is between SPIN_START and SPIN_END inclusive, then
     * idles until SPIN_LENGTH. That gives hits on ticks 8, 13, 18, 23, 28, 33 and 38, seven in
     * all.
     */
    private static final int SPIN_START = 8;
    private static final int SPIN_END = 38;
    private static final int SPIN_LENGTH = 46;
    private static final int AXE_LENGTH = 16;
    private static final int AXE_HIT = 9;
    /**
     * Draw times before release. The normal bow uses 22 in phase one and 15 in phase two; a volley
     * uses 9 for each of its three releases.
     */
    private static final int BOW_DRAW = 22;
    private static final int BOW_DRAW_FAST = 15;
    private static final int VOLLEY_DRAW = 9;
    private static final int VOLLEY_SHOTS = 3;
    /**
     * Upper bound on a ranged block. It can end after 30 ticks once the target stops shooting.
     */
    private static final int BLOCK_MAX = 90;
    private static final int SHIELD_BROKEN_LENGTH = 30;
    private static final int PEARL_LENGTH = 10;
    private static final int PEARL_RELEASE = 5;
    /**
     * Pillar and bridge limits: a tick cap and a block cap, whichever comes first.
     */
    private static final int PILLAR_MAX = 220;
    private static final int PILLAR_HEIGHT = 14;
    private static final int BRIDGE_MAX = 320;
    private static final int BRIDGE_BLOCKS = 24;
    private static final int CLUTCH_MAX = 60;
    private static final int EAT_MAX = 50;
    private static final int TAUNT_LENGTH = 24;
    /**
     * Totem timeline in state ticks: pop at 10, heal until 30, phase two at 30, echoes at 44, done
     * at 60.
     */
    private static final int TOTEM_POP = 10;
    private static final int TOTEM_AWAKEN = 30;
    private static final int TOTEM_ECHOES = 44;
    private static final int TOTEM_LENGTH = 60;
    private static final int SUMMON_LENGTH = 26;
    private static final int SUMMON_SPAWN = 12;

    // Movement tuning.
    private static final double CHASE_SPEED = 1.0;
    private static final double CHASE_SPEED_P2 = 1.1;

    // Follow-ups queued on a pearl that are consumed when it lands.
    private enum FollowUp { NONE, STRIKE, EAT, CRYSTAL }

    /**
     * The boss this goal drives. Its flags (totemPending, crystalThreat, shieldBreakPending,
     * maceGuard, maceParried, eatInterrupted) are how it and this goal signal each other.
     */
    private final HollowTwinEntity twin;

    /**
     * The current move. enter keeps it in step with twin.setAction, so both must always change
     * together through enter.
     */
    private MirrorFigure.Action state = MirrorFigure.Action.NONE;
    /**
     * Ticks spent in the current state. enter resets it to 0 and tick increments it before
     * dispatch, so a state's first tick sees 1. tickBow resets it between shots.
     */
    private int stateTicks;

    // Cooldowns, counted down every tick.
    private int attackCooldown = 20;
    private int critCooldown = 40;
    private int lungeCooldown = 60;
    private int spinCooldown = 100;
    private int axeCooldown = 0;
    private int bowCooldown = 60;
    private int shieldCooldown = 0;
    private int pearlCooldown = 80;
    private int summonCooldown = 200;
    private int eatCooldown = 0;
    private int tauntCooldown = 0;

    /**
     * Number of slashes finished in the current chain, reset to 0 before SLASH_1 starts from chase
     * or block.
     */
    private int combo;
    private boolean hitLanded;
    /**
     * Ticks of backing off left after a landed melee hit. Set to 3 by slash and crit, consumed by
     * move.
     */
    private int wtapTicks;
    private int hopTicks;
    private int strafeTicks;
    /**
     * How long the low-health retreat has lasted. It is reset whenever the heal branch is not
     * taken, and after 50 ticks the twin eats regardless of distance.
     */
    private int retreatTicks;
    private int chaseRepath;
    /**
     * Whether the twin is strafing in a ring around the target. The enter and leave distances
     * differ, so the twin does not flip mode at a single range.
     */
    private boolean circling;
    private float strafeDir = 1f;
    private int repathTicks;
    /**
     * Consecutive chase ticks in which the last path check found the target unreachable. Pearl
     * landings, pillars and bridges reset it.
     */
    private int unreachableTicks;
    private boolean reachable = true;
    /**
     * Horizontal unit direction shared by the lunge (locked during windup) and the bridge (locked
     * at start).
     */
    private Vec3 lockedDir = Vec3.ZERO;
    /**
     * Arrows released in the current bow state, compared against the per-state maximum in tickBow.
     */
    private int shots;
    private Vec3 pearlTarget = Vec3.ZERO;
    /**
     * Follow-up chosen when a pearl throw starts. It is copied to pendingFollowUp only when the
     * pearl is actually released.
     */
    private FollowUp pearlFollowUp = FollowUp.NONE;
    // A pearl in the air keeps its follow-up so it is consumed on landing.
    private FollowUp pendingFollowUp = FollowUp.NONE;
    /**
     * The last pearl released. checkPearlLanding watches it for removal, then clears it.
     */
    private @Nullable ThrownEnderpearl pendingPearl;
    private @Nullable LivingEntity smasher;        // the mace wielder being guarded against, used for the counter-crit
    private int guardQuiet;                        // consecutive ticks with no threatening mace wielder
    private int shieldDisabledUntil;               // no mace guard until this tick after a shield break
    private @Nullable EndCrystal crystalShot;      // crystal to shoot once the escape pearl lands
    /**
     * Centre of the column being pillared. Each tick pulls the twin back toward it.
     */
    private double pillarX;
    private double pillarZ;
    private int pillarBaseY;
    /**
     * Blocks counted so far by the pillar or bridge. For the pillar it also picks the next cell's
     * height.
     */
    private int placed;
    private int bridgeY;
    /**
     * Air cell above the landing block, chosen by shouldClutch for the water placement.
     */
    private @Nullable BlockPos clutchPos;
    private boolean clutchPlaced;
    private int clutchLanded;

    // Read-the-player bookkeeping.
    private boolean targetWasCrouching;
    /**
     * Ticks at which the target's crouch state changed, oldest first. Entries older than 40 ticks
     * are dropped each tick.
     */
    private final Deque<Integer> crouchToggles = new ArrayDeque<>();
    /**
     * Consecutive ticks the target has been blocking. It drops to 0 the first tick it is not
     * blocking or there is no target.
     */
    private int targetBlockingTicks;

    /**
     * The goal claims movement, looking and jumping, so other goals wanting those controls cannot
     * run alongside it.
     */
    HollowTwinFightGoal(HollowTwinEntity twin) {
        this.twin = twin;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        // The goal stays active while a totem is waiting, while any move is in progress (even if
        // the target is lost), or while there is a valid target.
        return this.twin.isAlive()
                && (this.twin.totemPending
                || this.state != MirrorFigure.Action.NONE
                || isValidTarget(this.twin.getTarget()));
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
        // cleanUp and the reset to NONE run only for a living twin. A dead twin keeps its last
        // action.
        this.twin.getNavigation().stop();
        if (this.twin.isAlive()) {
            cleanUp();
            enter(MirrorFigure.Action.NONE);
        }
    }

    @Override
    public void tick() {
        // All the move logic needs a server level for entities, particles and block placement; on
        // the client the tick does nothing.
        if (!(this.twin.level() instanceof ServerLevel level)) return;

        // Every cooldown drops by one per tick, even during other moves, so time spent in a long
        // move counts toward the next one.
        this.attackCooldown--;
        this.critCooldown--;
        this.lungeCooldown--;
        this.spinCooldown--;
        this.axeCooldown--;
        this.bowCooldown--;
        this.shieldCooldown--;
        this.pearlCooldown--;
        this.summonCooldown--;
        this.eatCooldown--;
        this.tauntCooldown--;

        // Creative, spectator or dead targets are treated as no target at all, so later code only
        // has to check for null.
        LivingEntity target = this.twin.getTarget();
        if (!isValidTarget(target)) target = null;
        watchTarget(target);
        // Runs before the emergencies, so a landed pearl's follow-up can start a move this tick.
        // It acts only when the state is NONE.
        checkPearlLanding(target);

        // Emergencies below cut the current move short; the totem is never interrupted.
        if (this.twin.totemPending && this.state != MirrorFigure.Action.TOTEM) {
            // The flag is consumed here. Once in TOTEM, no later branch may cut the totem short.
            this.twin.totemPending = false;
            cleanUp();
            enter(MirrorFigure.Action.TOTEM);
            this.twin.hold(EquipmentSlot.OFFHAND, new ItemStack(Items.TOTEM_OF_UNDYING));
        } else if (this.twin.crystalThreat != null) {
            EndCrystal crystal = this.twin.crystalThreat;
            // The threat is cleared even when it is ignored (during the totem or if the crystal is
            // already gone), so it is never acted on late.
            this.twin.crystalThreat = null;
            if (this.state != MirrorFigure.Action.TOTEM && crystal.isAlive()) {
                cleanUp();
                escapeCrystal(level, crystal);
            }
        } else if (this.twin.shieldBreakPending) {
            this.twin.shieldBreakPending = false;
            if (this.state != MirrorFigure.Action.TOTEM) {
                cleanUp();
                enter(MirrorFigure.Action.SHIELD_BROKEN);
                // After a shield break, ranged blocking waits 200 ticks and the mace guard 100
                // ticks (through shieldDisabledUntil).
                this.shieldCooldown = 200;
                this.shieldDisabledUntil = this.twin.tickCount + 100;
            }
        } else if (!this.twin.maceGuard
                && this.state != MirrorFigure.Action.TOTEM
                && this.state != MirrorFigure.Action.CLUTCH
                && this.state != MirrorFigure.Action.SHIELD_BROKEN
                && this.twin.tickCount >= this.shieldDisabledUntil
                && incomingSmash(level) instanceof LivingEntity smash) {
            // A mace wielder is dropping in from above: raise the shield and set up the counter.
            cleanUp();
            // incomingSmash is only evaluated when every earlier condition passes, because the &&
            // chain stops early. The entity search therefore runs only when a guard could actually
            // start.
            startMaceGuard(smash);
        } else if (this.state != MirrorFigure.Action.CLUTCH && this.state != MirrorFigure.Action.TOTEM && shouldClutch(level)) {
            cleanUp();
            enter(MirrorFigure.Action.CLUTCH);
            this.twin.hold(EquipmentSlot.MAINHAND, new ItemStack(Items.WATER_BUCKET));
        }

        // Incremented after the emergency branches, so a state entered above still gets its first
        // tick (stateTicks 1) in this same call.
        this.stateTicks++;
        // Only one state handler runs per tick. A handler that calls enter(NONE) waits for the
        // next tick before chase picks again.
        switch (this.state) {
            case NONE -> chase(level, target);
            case SLASH_1, SLASH_2, SLASH_3 -> tickSlash(level, target);
            case CRIT -> tickCrit(level, target);
            case LUNGE_WINDUP -> tickLungeWindup(target);
            case LUNGE -> tickLunge(level, target);
            case SPIN -> tickSpin(level, target);
            case AXE -> tickAxe(level, target);
            case BOW, VOLLEY -> tickBow(level, target);
            case BLOCK -> tickBlock(level, target);
            case SHIELD_BROKEN -> tickShieldBroken();
            case PEARL -> tickPearl(level);
            case PILLAR -> tickPillar(level, target);
            case BRIDGE -> tickBridge(level, target);
            case CLUTCH -> tickClutch(level);
            case EAT -> tickEat(target);
            case TAUNT -> tickTaunt(target);
            case TOTEM -> tickTotem(level);
            case SUMMON -> tickSummon(level, target);
            default -> { }
        }
    }

    private boolean phaseTwo() {
        return this.twin.getPhase() >= 2;
    }

    // State control

    private void enter(MirrorFigure.Action next) {
        // Changing state always restarts stateTicks. Any non-NONE move stops pathing, because
        // moves steer the twin directly through velocity and move control.
        this.state = next;
        this.stateTicks = 0;
        this.twin.setAction(next);
        if (next != MirrorFigure.Action.NONE) {
            this.twin.getNavigation().stop();
        }
    }

    private void cleanUp() {
        // Puts the body back to a neutral stance. The main hand gets the sword for the phase at
        // this moment, so finishing the totem after enterPhaseTwo hands over the phase-two sword.
        this.twin.maceGuard = false;
        this.twin.stopUsingItem();
        this.twin.setPose(Pose.STANDING);
        this.twin.setShiftKeyDown(false);
        this.twin.setSprinting(false);
        // MirrorFigure.sword receives the current phase flag; the same call in every cleanup keeps
        // the weapon matched to the phase.
        this.twin.hold(EquipmentSlot.MAINHAND, MirrorFigure.sword(phaseTwo()));
        this.twin.hold(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    private void finish() {
        cleanUp();
        enter(MirrorFigure.Action.NONE);
    }

    private static boolean isValidTarget(@Nullable LivingEntity target) {
        // Players in creative or spectator mode are never valid targets. Any other living entity
        // is.
        if (target == null || !target.isAlive()) return false;
        if (target instanceof Player player) {
            return !player.isCreative() && !player.isSpectator();
        }
        return true;
    }

    private boolean chance(float probability) {
        return this.twin.getRandom().nextFloat() < probability;
    }

    private void look(LivingEntity target) {
        this.twin.getLookControl().setLookAt(target, 40f, 40f);
    }

    private Vec3 horizontalDirTo(Vec3 point) {
        Vec3 delta = point.subtract(this.twin.position()).multiply(1, 0, 1);
        // If the point is within 0.01 blocks horizontally (lengthSqr below 1.0E-4), normalizing
        // would be unstable, so the twin's own facing from its yaw is used instead.
        if (delta.lengthSqr() < 1.0E-4) return Vec3.directionFromRotation(0f, this.twin.getYRot());
        return delta.normalize();
    }

    /** Tracks the target's recent crouch toggles and how long it has been blocking. */
    private void watchTarget(@Nullable LivingEntity target) {
        int now = this.twin.tickCount;
        // Prunes from the front, because toggles are appended in tick order. With 4 toggles
        // needed, the target must change crouch state 4 times within about 40 ticks to draw a
        // taunt.
        while (!this.crouchToggles.isEmpty() && now - this.crouchToggles.peekFirst() > 40) {
            this.crouchToggles.pollFirst();
        }
        if (target == null) {
            this.targetBlockingTicks = 0;
            return;
        }
        boolean crouching = target.isCrouching();
        if (crouching != this.targetWasCrouching) {
            // A toggle is recorded on every change, both down and up, so one crouch-and-release
            // counts as two.
            this.crouchToggles.addLast(now);
        }
        this.targetWasCrouching = crouching;
        // Counts consecutive blocking ticks. chase answers with the axe once this passes 12.
        this.targetBlockingTicks = target.isBlocking() ? this.targetBlockingTicks + 1 : 0;
    }

    private static boolean usesBow(LivingEntity target) {
        // Counts as ranged use while drawing a bow or crossbow, or while holding a charged
        // crossbow in the main hand even without drawing.
        if (target.isUsingItem() && (target.getUseItem().getItem() instanceof BowItem
                || target.getUseItem().getItem() instanceof CrossbowItem)) {
            return true;
        }
        ItemStack main = target.getMainHandItem();
        return main.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(main);
    }

    // The chase: where the fight's decisions are made

    /**
     * Closes the gap by the best means available. Checks run in priority order - healing first,
     * then reading the player, ranged answers, repositioning, and finally melee.
     */
    private void chase(ServerLevel level, @Nullable LivingEntity target) {
        if (target == null) {
            this.twin.setSprinting(false);
            return;
        }
        look(target);
        double dist = this.twin.horizontalDistance(target);
        double dy = target.getY() - this.twin.getY();
        boolean los = this.twin.getSensing().hasLineOfSight(target);
        boolean p2 = phaseTwo();

        // Path reachability is rechecked only every 20 ticks. reachable holds the last result
        // between checks.
        if (--this.repathTicks <= 0) {
            this.repathTicks = 20;
            Path path = this.twin.getNavigation().createPath(target, 1);
            this.reachable = path != null && path.canReach();
        }
        // Counts only while the target stands on ground or is at least 2 blocks up, so a target
        // that is simply mid-jump does not make it look unreachable.
        this.unreachableTicks = !this.reachable && (target.onGround() || dy >= 2.0)
                ? this.unreachableTicks + 1 : 0;

        // Below 40% health in phase two: back off (or pearl away), then eat a golden apple.
        if (p2 && this.twin.getApples() > 0 && this.eatCooldown <= 0
                && this.twin.getHealth() < this.twin.getMaxHealth() * 0.4f) {
            // Heal plan: eat at once if 7 or more blocks away. Otherwise pearl 13 blocks away with
            // an EAT follow-up if possible. Failing that, back off, and eat anyway once
            // retreatTicks passes 50.
            if (dist >= 7.0 || ++this.retreatTicks > 50) {
                startEat();
            } else if (this.pearlCooldown <= 0 && this.twin.onGround()) {
                throwPearl(escapePoint(target), FollowUp.EAT);
            } else {
                this.twin.getNavigation().stop();
                this.twin.getMoveControl().strafe(-0.9f, this.strafeDir * 0.4f);
            }
            return;
        }
        this.retreatTicks = 0;

        // Read-the-player plays: crouch spam gets a taunt back, a held shield gets an axe.
        if (this.tauntCooldown <= 0 && this.crouchToggles.size() >= 4 && dist < 14.0) {
            // Clearing the toggles means the player must spam crouch again, on top of the 300-tick
            // cooldown, to draw another taunt.
            this.crouchToggles.clear();
            this.tauntCooldown = 300;
            enter(MirrorFigure.Action.TAUNT);
            return;
        }
        // Only a target blocking for over 12 ticks within 3.5 blocks draws the axe. The axe is put
        // in hand here, and finish swaps the sword back.
        if (this.targetBlockingTicks > 12 && dist < 3.5 && this.axeCooldown <= 0) {
            this.axeCooldown = 100;
            enter(MirrorFigure.Action.AXE);
            this.twin.hold(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_AXE));
            return;
        }

        // Against ranged spam: shield up, pearl behind them in phase two, or shoot back.
        boolean bowSpam = usesBow(target) || this.twin.recentProjectileHits(100) >= 2;
        if (bowSpam && dist > 6.0) {
            if (this.shieldCooldown <= 0 && chance(0.6f)) {
                startBlock();
                return;
            }
            if (p2 && this.pearlCooldown <= 0 && dist > 10.0 && chance(0.5f)) {
                throwPearl(behind(target), FollowUp.STRIKE);
                return;
            }
            if (this.bowCooldown <= 0 && los) {
                startBow(p2 && chance(0.5f));
                return;
            }
        }

        // Unreachable target: be creative before standing under them.
        if (this.unreachableTicks > 40 && this.twin.onGround()) {
            // Tried in order after 40 unreachable ticks: pillar up to a target above, bridge
            // across a gap, pearl over, shoot, and finally stand beneath. If none applies, chase
            // falls through to the normal moves below.
            boolean build = this.twin.canBuild(level);
            if (dy > 2.4 && dist < 4.5 && build) {
                startPillar();
                return;
            }
            // A bridge needs a roughly level target (within 2 blocks up or down), more than 3
            // blocks away, and a hole at least 3 blocks deep on the way.
            if (Math.abs(dy) <= 2.0 && dist > 3.0 && build && gapTowards(level, target)) {
                startBridge(target);
                return;
            }
            if (this.pearlCooldown <= 0) {
                throwPearl(inFrontOf(target), p2 ? FollowUp.STRIKE : FollowUp.NONE);
                return;
            }
            if (this.bowCooldown <= 0 && los) {
                startBow(p2 && chance(0.5f));
                return;
            }
            if (dy > 2.4) {
                // No plan available: stand under them.
                this.twin.getNavigation().moveTo(target.getX(), this.twin.getY(), target.getZ(), 1.2);
                return;
            }
        }

        // Gap closer: a fast arrival that is also a threat.
        if (dist > 22.0 && this.pearlCooldown <= 0 && this.twin.onGround()) {
            throwPearl(inFrontOf(target), p2 ? FollowUp.STRIKE : FollowUp.NONE);
            return;
        }

        if (dist > 10.0 && los && this.bowCooldown <= 0 && chance(0.04f)) {
            startBow(p2 && chance(0.5f));
            return;
        }

        // Summon echoes while fewer than two are around.
        if (p2 && this.summonCooldown <= 0 && this.twin.echoes(level).size() < 2 && chance(0.6f / 18)) {
            // Roll odds of 0.6/18 per tick (about 3.3%) make a summon likely within a few dozen
            // eligible ticks. The cooldown is set before entering, and tickSummon only fills the
            // gap up to two echoes.
            this.summonCooldown = 500;
            enter(MirrorFigure.Action.SUMMON);
            return;
        }

        // Melee choice when in range: spin (phase two, 22%), else a jump crit (on ground, 30%),
        // else a slash combo from SLASH_1.
        if (dist <= 3.0 && Math.abs(dy) < 2.0 && this.attackCooldown <= 0) {
            if (p2 && this.spinCooldown <= 0 && chance(0.22f)) {
                this.spinCooldown = 160;
                enter(MirrorFigure.Action.SPIN);
                return;
            }
            if (this.twin.onGround() && this.critCooldown <= 0 && chance(0.3f)) {
                startCrit(target);
                return;
            }
            this.combo = 0;
            startSlash(MirrorFigure.Action.SLASH_1, target);
            return;
        }

        // Lunge: an opener when the mood strikes.
        if (dist > 3.5 && dist < 9.0 && los && Math.abs(dy) < 1.5) {
            // Per-tick odds of 0.6/24 (2.5%) keep the lunge occasional. Its cooldown is set here,
            // not on landing.
            if (this.lungeCooldown <= 0 && chance(0.6f / 24)) {
                // Shorter cooldown in phase two.
                this.lungeCooldown = p2 ? 70 : 110;
                enter(MirrorFigure.Action.LUNGE_WINDUP);
                return;
            }
            if (this.critCooldown <= 0 && dist < 5.5 && this.twin.onGround() && chance(0.6f / 18)) {
                startCrit(target);
                return;
            }
        }

        move(target, dist, los);
    }

    /**
     * Positioning: the W-tap back-off after hits, the strafe ring around the target, and the
     * pathing chase with sprint hops when far away.
     */
    private void move(LivingEntity target, double dist, boolean los) {
        if (this.wtapTicks > 0) {
            // W-tap: back off for a few ticks after a landed hit.
            this.wtapTicks--;
            this.twin.setSprinting(false);
            this.twin.getNavigation().stop();
            this.twin.getMoveControl().strafe(-0.5f, 0f);
            return;
        }
        // Circle a visible target once close, and leave the circle when it gets out of range.
        if (this.circling ? dist > 4.6 : dist > 3.2) {
            // Hysteresis: circling starts at 3.2 blocks or closer with line of sight and ends only
            // past 4.6. For example, at 4.0 blocks a circling twin keeps circling and a chasing
            // twin keeps chasing.
            this.circling = false;
        } else if (los) {
            this.circling = true;
        }
        if (this.circling && los) {
            this.twin.getNavigation().stop();
            this.twin.setSprinting(false);
            if (--this.strafeTicks <= 0 || this.twin.horizontalCollision) {
                this.strafeTicks = 40 + this.twin.getRandom().nextInt(40);
                this.strafeDir = -this.strafeDir;
            }
            // Keeps the ring between about 1.8 and 2.8 blocks: step in if farther, back out if
            // closer, otherwise pure sideways.
            float forward = dist > 2.8 ? 0.3f : (dist < 1.8 ? -0.3f : 0f);
            this.twin.getMoveControl().strafe(forward, this.strafeDir * 0.35f);
            if (this.twin.onGround() && chance(0.5f / 60)) this.twin.getJumpControl().jump();
            return;
        }

        // Asks for a new approach every 8 ticks, or sooner once the current path is done.
        if (--this.chaseRepath <= 0 || this.twin.getNavigation().isDone()) {
            this.chaseRepath = 8;
            LongRangeHurtByTargetGoal.approach(this.twin, target, phaseTwo() ? CHASE_SPEED_P2 : CHASE_SPEED);
        }
        this.twin.setSprinting(dist > 6.0);

        // Periodic forward hops while pathing from far away.
        if (this.twin.onGround() && dist > 8.0 && this.twin.getNavigation().isInProgress() && --this.hopTicks <= 0) {
            // A hop every 20 to 34 ticks adds 0.1 blocks per tick of horizontal speed toward the
            // target on top of the path.
            this.hopTicks = 20 + this.twin.getRandom().nextInt(15);
            this.twin.hop();
            Vec3 dir = horizontalDirTo(target.position());
            this.twin.setDeltaMovement(this.twin.getDeltaMovement().add(dir.x * 0.1, 0, dir.z * 0.1));
        }
    }

    // Melee

    private void startSlash(MirrorFigure.Action slash, LivingEntity target) {
        this.hitLanded = false;
        enter(slash);
        this.twin.faceTowards(target.position());
    }

    private void tickSlash(ServerLevel level, @Nullable LivingEntity target) {
        // SLASH_3 is the finisher, with a later hit tick (9 versus 5), longer length (16 versus
        // 10) and more damage.
        boolean finisher = this.state == MirrorFigure.Action.SLASH_3;
        int hit = finisher ? FINISHER_HIT : SLASH_HIT;
        int length = finisher ? FINISHER_LENGTH : SLASH_LENGTH;

        // A short forward nudge during the swing when the target is not yet close.
        if (target != null && this.stateTicks < hit) {
            this.twin.faceTowards(target.position());
            Vec3 dir = horizontalDirTo(target.position());
            // The nudge replaces horizontal velocity with 0.14 toward the target but keeps
            // vertical velocity, and only applies when farther than 1.8 blocks.
            if (this.twin.horizontalDistance(target) > 1.8) {
                this.twin.setDeltaMovement(dir.x * 0.14, this.twin.getDeltaMovement().y, dir.z * 0.14);
            }
        }

        if (this.stateTicks == hit) {
            boolean p2 = phaseTwo();
            // Slash damage is 6 in phase one and 7 in phase two; the finisher does 9 or 10.
            float damage = finisher ? (p2 ? 10f : 9f) : (p2 ? 7.0f : 6.0f);
            if (this.twin.strike(level, target, damage, finisher ? 1.1 : 0.45, false, 3.2)) {
                this.hitLanded = true;
            } else {
                this.twin.playSound(SoundEvents.PLAYER_ATTACK_WEAK, 0.8f, 1f);
            }
        }

        if (this.stateTicks < length) return;
        this.combo++;
        // The chain continues only within 3.4 horizontal blocks at the end of the swing; otherwise
        // the combo ends and attackCooldown starts.
        boolean inReach = target != null && this.twin.horizontalDistance(target) <= 3.4;
        if (!finisher && inReach) {
            // Phase one runs SLASH_1, SLASH_2, SLASH_3. In phase two, the SLASH_2 ending with
            // combo 2 loops back to SLASH_1, so a full chain is S1, S2, S1, S2, S3, five swings,
            // before the finisher at combo 4.
            MirrorFigure.Action next = this.state == MirrorFigure.Action.SLASH_1
                    ? MirrorFigure.Action.SLASH_2
                    : (phaseTwo() && this.combo < 3 ? MirrorFigure.Action.SLASH_1 : MirrorFigure.Action.SLASH_3);
            startSlash(next, target);
            return;
        }
        this.attackCooldown = phaseTwo() ? 20 : 30;
        if (this.hitLanded) this.wtapTicks = 3; // W-tap after a landed combo
        enter(MirrorFigure.Action.NONE);
    }

    /** Jump attack: hops toward the target and strikes on the way down. */
    private void startCrit(LivingEntity target) {
        // The cooldown is set on start, so a counter-crit or pearl strike also uses it up.
        this.critCooldown = phaseTwo() ? 50 : 80;
        this.hitLanded = false;
        enter(MirrorFigure.Action.CRIT);
        this.twin.faceTowards(target.position());
        this.twin.hop();
        Vec3 dir = horizontalDirTo(target.position());
        // The forward push scales with distance at 0.09 per block, capped at 0.45. At 3 blocks it
        // is 0.27; at 5 or more it hits the cap.
        double push = Math.min(0.45, this.twin.horizontalDistance(target) * 0.09);
        this.twin.setDeltaMovement(this.twin.getDeltaMovement().add(dir.x * push, 0.05, dir.z * push));
    }

    private void tickCrit(ServerLevel level, @Nullable LivingEntity target) {
        if (target != null) this.twin.faceTowards(target.position());
        // Strike just after the apex, while falling.
        if (!this.hitLanded && this.stateTicks >= 6 && this.twin.getDeltaMovement().y < 0
                && this.twin.strike(level, target, phaseTwo() ? 11f : 10f, 0.7, true, 3.4)) {
            this.hitLanded = true;
        }
        // Ground contact ends the crit only after tick 3, so the take-off tick still on ground
        // does not end it at once. CRIT_MAX ends it if landing never registers.
        if ((this.stateTicks > 3 && this.twin.onGround()) || this.stateTicks > CRIT_MAX) {
            this.attackCooldown = 12;
            if (this.hitLanded) this.wtapTicks = 3;
            enter(MirrorFigure.Action.NONE);
        }
    }

    /** The dash: a brief, readable windup, then a straight launch along the locked direction. */
    private void tickLungeWindup(@Nullable LivingEntity target) {
        if (target != null) {
            this.twin.faceTowards(target.position());
            // lockedDir is updated every windup tick, so the dash follows the last direction seen,
            // which is why the windup can be dodged late.
            this.lockedDir = horizontalDirTo(target.position());
        }
        // Brief telegraph: hold still and track the target so the dash is dodgeable.
        this.twin.setDeltaMovement(0, this.twin.getDeltaMovement().y, 0);
        if (this.stateTicks >= LUNGE_WINDUP) {
            this.hitLanded = false;
            enter(MirrorFigure.Action.LUNGE);
            this.twin.playSound(SoundEvents.TRIDENT_THROW.value(), 1.2f, 0.8f);
        }
    }

    private void tickLunge(ServerLevel level, @Nullable LivingEntity target) {
        // Dash ticks 1 through 7 move the twin 0.85 blocks per tick along lockedDir, about 6
        // blocks in all. Vertical speed is capped at 0 so the dash never lifts off.
        if (this.stateTicks <= LUNGE_DASH) {
            // The dash along the direction locked during the windup, then a hard brake.
            this.twin.setDeltaMovement(this.lockedDir.x * 0.85, Math.min(0, this.twin.getDeltaMovement().y),
                    this.lockedDir.z * 0.85);
            if (!this.hitLanded && target != null
                    && this.twin.getBoundingBox().inflate(1.2, 0.5, 1.2).intersects(target.getBoundingBox())
                    && this.twin.strike(level, target, phaseTwo() ? 9f : 8f, 1.0, false, 2.5)) {
                this.hitLanded = true;
            }
        } else if (this.stateTicks == LUNGE_DASH + 1) {
            // Only the tick right after the dash keeps 20% of horizontal speed, stopping the
            // slide.
            this.twin.setDeltaMovement(this.twin.getDeltaMovement().multiply(0.2, 1, 0.2));
        }
        if (this.stateTicks >= LUNGE_LENGTH) {
            this.attackCooldown = 10;
            enter(MirrorFigure.Action.NONE);
        }
    }

    private void tickSpin(ServerLevel level, @Nullable LivingEntity target) {
        // Drift toward the target while spinning, sweeping everything nearby every 5 ticks.
        if (this.stateTicks >= SPIN_START && this.stateTicks <= SPIN_END) {
            if (target != null) {
                Vec3 dir = horizontalDirTo(target.position());
                this.twin.setDeltaMovement(dir.x * 0.14, this.twin.getDeltaMovement().y, dir.z * 0.14);
            }
            // Sweeps every 5 ticks from SPIN_START. The sound pitch rises with time, 0.8 +
            // ticks/60, from about 0.93 at tick 8 to about 1.43 at tick 38.
            if ((this.stateTicks - SPIN_START) % 5 == 0) {
                level.playSound(null, this.twin.getX(), this.twin.getY(), this.twin.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, this.twin.getSoundSource(), 1f, 0.8f + this.stateTicks / 60f);
                for (int i = 0; i < 4; i++) {
                    // Four sweep particles 90 degrees apart on a 1.6-block ring, rotating 0.6
                    // radians per tick.
                    double a = Math.PI / 2 * i + this.stateTicks * 0.6;
                    level.sendParticles(ParticleTypes.SWEEP_ATTACK, this.twin.getX() + Math.cos(a) * 1.6, this.twin.getY(0.55), this.twin.getZ() + Math.sin(a) * 1.6, 1, 0, 0, 0, 0);
                }
                AABB area = this.twin.getBoundingBox().inflate(2.6, 0.5, 2.6);
                // Hits every living thing in a 2.6-block horizontal reach except the twin and any
                // MirrorFigure. Creative and spectator players are skipped one line below.
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, area,
                        e -> e != this.twin && e.isAlive() && !(e instanceof MirrorFigure))) {
                    if (e instanceof Player player && (player.isCreative() || player.isSpectator())) continue;
                    if (!e.hurtServer(level, this.twin.damageSources().mobAttack(this.twin), 4f)) continue;
                    // Knockback is applied only when the 4 damage was accepted. Passing the
                    // negated outward direction to knockback pushes the entity away from the twin.
                    Vec3 out = e.position().subtract(this.twin.position()).multiply(1, 0, 1).normalize();
                    e.knockback(0.45, -out.x, -out.z, this.twin.damageSources().mobAttack(this.twin), 4f);
                    e.syncVelocity = true;
                }
            }
        }
        if (this.stateTicks >= SPIN_LENGTH) {
            this.attackCooldown = 20;
            enter(MirrorFigure.Action.NONE);
        }
    }

    private void tickAxe(ServerLevel level, @Nullable LivingEntity target) {
        if (target != null && this.stateTicks < AXE_HIT) this.twin.faceTowards(target.position());
        // Exactly one strike, at tick AXE_HIT. A miss is not replayed.
        if (this.stateTicks == AXE_HIT) {
            this.twin.strike(level, target, 8f, 0.6, false, 3.3);
        }
        if (this.stateTicks >= AXE_LENGTH) {
            this.attackCooldown = 10;
            finish();
        }
    }

    // Ranged

    private void startBow(boolean volley) {
        this.shots = 0;
        enter(volley ? MirrorFigure.Action.VOLLEY : MirrorFigure.Action.BOW);
        this.twin.hold(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
        this.twin.startUsingItem(InteractionHand.MAIN_HAND);
    }

    private void tickBow(ServerLevel level, @Nullable LivingEntity target) {
        if (this.crystalShot != null) {
            tickCrystalShot(level);
            return;
        }
        boolean volley = this.state == MirrorFigure.Action.VOLLEY;
        if (target == null) {
            this.bowCooldown = 40;
            finish();
            return;
        }
        look(target);
        // Light sidestepping keeps shots from being trivially tracked.
        this.twin.getMoveControl().strafe(0f, this.strafeDir * 0.5f);
        if (!this.twin.isUsingItem()) this.twin.startUsingItem(InteractionHand.MAIN_HAND);

        // Volleys draw fastest (9 ticks) for each of their 3 shots. Single shots take 22 ticks, or
        // 15 in phase two.
        int draw = volley ? VOLLEY_DRAW : (phaseTwo() ? BOW_DRAW_FAST : BOW_DRAW);
        if (this.stateTicks < draw) return;

        boolean los = this.twin.getSensing().hasLineOfSight(target);
        if (los) shoot(level, target, volley);
        this.shots++;
        this.twin.stopUsingItem();
        // After each release the draw restarts from 0. The shot counts even when line of sight was
        // lost and nothing was fired.
        this.stateTicks = 0;

        double dist = this.twin.horizontalDistance(target);
        // Volleys fire up to 3 times. Single shots fire twice beyond 9 blocks, else once. Any next
        // shot needs the target at least 4 blocks away and still in sight.
        int maxShots = volley ? VOLLEY_SHOTS : (dist > 9.0 ? 2 : 1);
        if (this.shots < maxShots && dist >= 4.0 && los) {
            this.twin.startUsingItem(InteractionHand.MAIN_HAND);
        } else {
            this.bowCooldown = phaseTwo() ? 60 : 90;
            finish();
        }
    }

    /** Fires with a small upward bias for drop; volleys fan out three burning arrows. */
    private void shoot(ServerLevel level, LivingEntity target, boolean volley) {
        ItemStack bow = this.twin.getMainHandItem();
        int count = volley ? 3 : 1;
        for (int i = 0; i < count; i++) {
            AbstractArrow arrow = ProjectileUtil.getMobArrow(this.twin, new ItemStack(Items.ARROW), 1f, bow);
            arrow.setBaseDamage(volley ? 1.6 : 2.2);
            arrow.setCritArrow(!volley);
            if (volley || phaseTwo()) arrow.igniteForSeconds(100f);

            double dx = target.getX() - this.twin.getX();
            double dz = target.getZ() - this.twin.getZ();
            double dy = target.getY(0.33) - arrow.getY();
            double d = Math.sqrt(dx * dx + dz * dz);
            // A little upward bias: cheap drop compensation.
            Vec3 dir = new Vec3(dx, dy + d * 0.12, dz).yRot((float) Math.toRadians((i - (count - 1) / 2.0) * 8.0));
            // Each arrow is turned by (i - (count - 1) / 2) * 8 degrees: a volley fans at -8, 0
            // and +8 degrees, while a single shot is 0. The upward bias is 0.12 per block, so 2.4
            // at 20 blocks.
            arrow.shoot(dir.x, dir.y, dir.z, 2.6f, volley ? 2f : 0.8f);
            level.addFreshEntity(arrow);
        }
        this.twin.playSound(SoundEvents.ARROW_SHOOT, 1f, 1f / (this.twin.getRandom().nextFloat() * 0.4f + 1.0f));
    }

    // Shield

    private void startBlock() {
        enter(MirrorFigure.Action.BLOCK);
        this.twin.hold(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        this.twin.startUsingItem(InteractionHand.OFF_HAND);
    }

    private void tickBlock(ServerLevel level, @Nullable LivingEntity target) {
        if (this.twin.maceGuard) {
            tickMaceGuard();
            return;
        }
        if (target == null) {
            this.shieldCooldown = 100;
            finish();
            return;
        }
        look(target);
        this.twin.faceTowards(target.position());
        this.twin.setSprinting(false);
        // Close in slowly behind the shield.
        this.twin.getNavigation().moveTo(target, 0.6);
        if (!this.twin.isUsingItem()) this.twin.startUsingItem(InteractionHand.OFF_HAND);

        double dist = this.twin.horizontalDistance(target);
        // Projectile hits only count over a 40-tick window here, shorter than the 100 used to
        // start the block, so the block drops sooner once shooting stops.
        boolean stillShooting = usesBow(target) || this.twin.recentProjectileHits(40) > 0;
        // Reaching 3 blocks drops the shield straight into a fresh slash chain; cleanUp here also
        // swaps the sword back in.
        if (dist < 3.0) {
            // Shield down and straight into a slash once in reach.
            this.shieldCooldown = 160;
            cleanUp();
            this.combo = 0;
            startSlash(MirrorFigure.Action.SLASH_1, target);
        } else if (this.stateTicks > BLOCK_MAX || (!stillShooting && this.stateTicks > 30)) {
            // On timeout the shield comes down. A target still more than 10 blocks away and
            // visible is met with the bow if it is off cooldown.
            this.shieldCooldown = 160;
            finish();
            if (dist > 10.0 && this.bowCooldown <= 0 && this.twin.getSensing().hasLineOfSight(target)) {
                startBow(phaseTwo() && chance(0.5f));
            }
        }
    }

    private void tickShieldBroken() {
        if (this.stateTicks == 1) {
            this.twin.hold(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            // On the first tick the shield is dropped and the twin hops back: 0.3 opposite its
            // facing, plus 0.2 up.
            Vec3 back = Vec3.directionFromRotation(0f, this.twin.getYRot()).scale(-0.3);
            this.twin.setDeltaMovement(back.x, 0.2, back.z);
        }
        if (this.stateTicks >= SHIELD_BROKEN_LENGTH) finish();
    }

    // Mace guard: hold the shield up while a mace wielder drops in, then counter.

    /** A mace wielder above us, airborne and close enough, is about to smash. */
    private boolean isSmashThreat(LivingEntity e) {
        if (!e.isAlive() || e == this.twin || e instanceof MirrorFigure || !e.getMainHandItem().is(Items.MACE)) {
            return false;
        }
        if (e instanceof Player p && (p.isCreative() || p.isSpectator())) return false;

        // Grounded, gliding or swimming wielders are not about to smash.
        if (e.onGround() || e.isFallFlying() || e.isInWater()) return false;
        // Only a wielder at least 1.2 blocks above the twin counts.
        double dy = e.getY() - this.twin.getY();
        if (dy < 1.2) return false; // a mace that is not above us is not smashing anything
        boolean falling = e.fallDistance > 1.0 || e.getDeltaMovement().y < -0.2;
        // The horizontal reach grows with height, 3.5 + dy * 0.5; at dy 4 it is 5.5 blocks. Above
        // 3 blocks the wielder counts even before it starts falling; lower down it must already be
        // falling.
        return this.twin.horizontalDistance(e) < 3.5 + dy * 0.5 && (falling || dy > 3.0);
    }

    private @Nullable LivingEntity incomingSmash(ServerLevel level) {
        // Search box: 7 blocks out on each side and up to 16 blocks above the twin. The first
        // matching entity is returned.
        AABB around = this.twin.getBoundingBox().inflate(7.0, 0, 7.0).expandTowards(0, 16, 0);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, around, this::isSmashThreat)) {
            return e;
        }
        return null;
    }

    /** The guard BLOCK state: square up to the wielder and counter after a parry. */
    private void startMaceGuard(LivingEntity attacker) {
        this.smasher = attacker;
        this.guardQuiet = 0;
        enter(MirrorFigure.Action.BLOCK);
        this.twin.maceGuard = true;
        this.twin.maceParried = false;
        this.twin.hold(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        this.twin.startUsingItem(InteractionHand.OFF_HAND);
    }

    private void tickMaceGuard() {
        LivingEntity attacker = this.smasher;
        this.twin.getNavigation().stop();
        this.twin.setSprinting(false);
        if (attacker != null) {
            this.twin.getLookControl().setLookAt(attacker, 60f, 90f);
            this.twin.faceTowards(attacker.position());
        }
        if (!this.twin.isUsingItem()) this.twin.startUsingItem(InteractionHand.OFF_HAND);

        // The guard holds while the wielder stays a threat, ending after a parry,
        // a few quiet ticks or 100 ticks in total.
        this.guardQuiet = (attacker != null && isSmashThreat(attacker)) ? 0 : this.guardQuiet + 1;
        // Holds while no parry has happened, the wielder has been quiet for at most 6 ticks, and
        // the guard is 100 ticks old or less. Breaking any of these ends it.
        if (!this.twin.maceParried && this.guardQuiet <= 6 && this.stateTicks <= 100) return;

        boolean parried = this.twin.maceParried;
        this.smasher = null;
        finish();
        // The counter needs a parry and the wielder alive and within 6 blocks. finish runs first
        // so startCrit begins from a clean stance.
        if (parried && attacker != null && attacker.isAlive() && this.twin.horizontalDistance(attacker) < 6.0) {
            // Counter-crit on the wielder after a parried smash.
            startCrit(attacker);
        }
    }

    // End crystals

    /** Pearls away from a threatening crystal and lines up a bow shot at it for the landing. */
    private void escapeCrystal(ServerLevel level, EndCrystal crystal) {
        Vec3 away = this.twin.position().subtract(crystal.position()).multiply(1, 0, 1);
        // Flees straight away from the crystal horizontally. If standing on it, the direction is
        // opposite the twin's facing instead.
        Vec3 dir = away.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0f, this.twin.getYRot() + 180f) : away.normalize();
        Vec3 point = this.twin.position().add(dir.scale(13.0));
        // The landing height snaps to the heightmap if that is within 6 blocks of the twin's Y;
        // otherwise the twin's own Y is kept so cliffs or pits do not pull the aim far off.
        double ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(point.x), Mth.floor(point.z));
        if (Math.abs(ground - this.twin.getY()) <= 6.0) {
            point = new Vec3(point.x, ground, point.z);
        } else {
            point = new Vec3(point.x, this.twin.getY(), point.z);
        }
        this.twin.faceTowards(point);
        // Throw the pearl at once and leap away from the crystal at the same time.
        this.twin.hold(EquipmentSlot.MAINHAND, new ItemStack(Items.ENDER_PEARL));
        ThrownEnderpearl pearl = new ThrownEnderpearl(level, this.twin, new ItemStack(Items.ENDER_PEARL));
        // The 1.5 speed given to aimPearl matches the 1.5 passed to shoot; the simulation is only
        // right while both stay equal.
        Vec3 v = aimPearl(pearl.position(), point, 1.5);
        pearl.shoot(v.x, v.y, v.z, 1.5f, 0f);
        level.addFreshEntity(pearl);
        this.pendingPearl = pearl;
        this.pendingFollowUp = FollowUp.CRYSTAL;
        this.crystalShot = crystal;
        this.pearlTarget = point;
        this.twin.swingArm();
        level.playSound(null, this.twin.getX(), this.twin.getY(), this.twin.getZ(),
                SoundEvents.ENDER_PEARL_THROW, this.twin.getSoundSource(), 0.8f, 0.6f);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, this.twin.getX(),
                this.twin.getY() + 1.0, this.twin.getZ(), 20, 0.3, 0.6, 0.3, 0.05);
        this.twin.setDeltaMovement(dir.x * 0.8, 0.45, dir.z * 0.8);
        this.twin.syncVelocity = true;
        this.twin.crystalDodgeTicks = 30;
        enter(MirrorFigure.Action.PEARL);
        // Starting at PEARL_RELEASE means the increment in tick makes it 6, so tickPearl never
        // throws a second pearl. The state ends at PEARL_LENGTH, 5 ticks later.
        this.stateTicks = PEARL_RELEASE; // the throw already happened this tick
    }

    /** Draws on the crystal and fires one fast shot at it, giving up after 40 ticks. */
    private void tickCrystalShot(ServerLevel level) {
        EndCrystal crystal = this.crystalShot;
        if (crystal == null || !crystal.isAlive() || this.stateTicks > 40) {
            // Crystal gone or the shot took too long.
            this.crystalShot = null;
            this.bowCooldown = 40;
            finish();
            return;
        }
        this.twin.getLookControl().setLookAt(crystal.getX(), crystal.getY() + 1.0, crystal.getZ());
        this.twin.faceTowards(crystal.position());
        this.twin.getNavigation().stop();
        if (!this.twin.isUsingItem()) this.twin.startUsingItem(InteractionHand.MAIN_HAND);
        // 15 ticks of draw before the one shot. The whole attempt is abandoned after 40 state
        // ticks.
        if (this.stateTicks < 15) return;
        // Fast, nearly flat shot; the arrow cannot be picked up.
        AbstractArrow arrow = ProjectileUtil.getMobArrow(this.twin, new ItemStack(Items.ARROW), 1f, this.twin.getMainHandItem());
        double dx = crystal.getX() - this.twin.getX();
        double dz = crystal.getZ() - this.twin.getZ();
        double dy = crystal.getY() + 1.0 - arrow.getY();
        double d = Math.sqrt(dx * dx + dz * dz);
        // A 3-speed arrow with only 0.04 upward bias per block, aimed 1 block above the crystal's
        // base.
        arrow.shoot(dx, dy + d * 0.04, dz, 3f, 0f);
        arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        level.addFreshEntity(arrow);
        this.twin.playSound(SoundEvents.ARROW_SHOOT, 1f, 1f);
        this.crystalShot = null;
        this.bowCooldown = 60;
        finish();
    }

    // Ender pearl

    private void throwPearl(Vec3 point, FollowUp followUp) {
        this.pearlTarget = point;
        this.pearlFollowUp = followUp;
        this.pearlCooldown = phaseTwo() ? 100 : 160;
        enter(MirrorFigure.Action.PEARL);
        this.twin.hold(EquipmentSlot.MAINHAND, new ItemStack(Items.ENDER_PEARL));
        this.twin.faceTowards(point);
    }

    private void tickPearl(ServerLevel level) {
        this.twin.faceTowards(this.pearlTarget);
        // The pearl leaves on tick 5 of 10. Until then the twin turns toward pearlTarget every
        // tick.
        if (this.stateTicks == PEARL_RELEASE) {
            ThrownEnderpearl pearl = new ThrownEnderpearl(level, this.twin, new ItemStack(Items.ENDER_PEARL));
            Vec3 v = aimPearl(pearl.position(), this.pearlTarget, 1.5);
            pearl.shoot(v.x, v.y, v.z, 1.5f, 0f);
            level.addFreshEntity(pearl);
            this.pendingPearl = pearl;
            this.pendingFollowUp = this.pearlFollowUp;
            this.twin.swingArm();
            level.playSound(null, this.twin.getX(), this.twin.getY(), this.twin.getZ(), SoundEvents.ENDER_PEARL_THROW, this.twin.getSoundSource(), 0.6f, 0.5f);
        }
        if (this.stateTicks >= PEARL_LENGTH) finish();
    }

    /** Consumes the follow-up only once the pearl has actually landed. */
    private void checkPearlLanding(@Nullable LivingEntity target) {
        // Removal of the pearl entity is taken as its landing. Until then the follow-up waits,
        // however many ticks pass.
        if (this.pendingPearl == null || !this.pendingPearl.isRemoved()) return;
        this.pendingPearl = null;
        FollowUp followUp = this.pendingFollowUp;
        this.pendingFollowUp = FollowUp.NONE;
        this.repathTicks = 0;
        this.unreachableTicks = 0;
        // The follow-up is dropped (but still consumed) if the twin is busy with another move when
        // the pearl lands; a dropped crystal follow-up lets go of its crystal too.
        if (followUp == FollowUp.CRYSTAL && this.state != MirrorFigure.Action.NONE) this.crystalShot = null;
        if (this.state != MirrorFigure.Action.NONE || !this.twin.isAlive()) return;
        if (followUp == FollowUp.STRIKE && target != null && this.twin.horizontalDistance(target) < 5.0) {
            startCrit(target);
        } else if (followUp == FollowUp.EAT) {
            startEat();
        } else if (followUp == FollowUp.CRYSTAL && this.crystalShot != null
                && this.crystalShot.isAlive() && this.twin.hasLineOfSight(this.crystalShot)
                && this.twin.distanceTo(this.crystalShot) > 6.0) {
            // Enters BOW directly with crystalShot still set, so tickBow hands each tick to
            // tickCrystalShot instead of targeting the player.
            this.shots = 0;
            enter(MirrorFigure.Action.BOW);
            this.twin.hold(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
            this.twin.startUsingItem(InteractionHand.MAIN_HAND);
        } else if (followUp == FollowUp.CRYSTAL) {
            this.crystalShot = null;
        }
    }

    /**
     * Solves the pitch so a gravity-affected projectile thrown from {@code from} at {@code speed}
     * reaches the target height at the target's horizontal distance. Tries angles from low to
     * high and keeps the first that lands within 1 block of the target, else the best found,
     * else a 45-degree lob. Drag and gravity use per-tick factors.
     */
    static Vec3 aimPearl(Vec3 from, Vec3 to, double speed) {
        // Works in a 2D plane: horizontal distance d and height difference h from the launch point
        // to the target.
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        double h = to.y - from.y;
        double d = Math.sqrt(dx * dx + dz * dz);
        double bestAngle = 45;
        double bestError = Double.MAX_VALUE;
        // Angles from -30 to 80 degrees in 2-degree steps. Low angles come first, so flat throws
        // are preferred over lobs.
        for (int deg = -30; deg <= 80; deg += 2) {
            double a = Math.toRadians(deg);
            double vx = Math.cos(a) * speed;
            double vy = Math.sin(a) * speed;
            double x = 0, y = 0;
            double error = Double.MAX_VALUE;
            // Steps the flight one tick at a time: move, then scale speed by 0.99 and take 0.03
            // off vertical speed, up to 300 steps.
            for (int step = 0; step < 300; step++) {
                x += vx;
                y += vy;
                vx *= 0.99;
                vy = vy * 0.99 - 0.03;
                // Error is measured when the projectile first reaches the target's horizontal
                // distance. For d 10 and h 0 at -2 degrees, x passes 10 on step 7 with y about
                // -0.98, so -2 is accepted.
                if (x >= d) {
                    error = Math.abs(y - h);
                    break;
                }
                // Stops early once falling more than 4 blocks below the target height; the error
                // stays at MAX_VALUE for that angle.
                if (vy < 0 && y < h - 4) break;
            }
            // The first angle within 1 block wins at once. Otherwise the lowest error so far is
            // kept, and 45 degrees remains if no angle ever reached d.
            if (error < 1.0) {
                bestAngle = deg;
                break;
            }
            if (error < bestError) {
                bestError = error;
                bestAngle = deg;
            }
        }
        double a = Math.toRadians(bestAngle);
        // With no horizontal distance the result points straight up or down (x and z 0). Otherwise
        // the direction is a unit vector along the horizontal heading at the chosen pitch.
        double nx = d < 1.0E-4 ? 0 : dx / d;
        double nz = d < 1.0E-4 ? 0 : dz / d;
        return new Vec3(nx * Math.cos(a), Math.sin(a), nz * Math.cos(a));
    }

    private Vec3 inFrontOf(LivingEntity target) {
        Vec3 toTwin = this.twin.position().subtract(target.position()).multiply(1, 0, 1);
        // 1.5 blocks from the target on the twin's side. If both stand at the same spot, the
        // target's own position is used.
        Vec3 offset = toTwin.lengthSqr() < 1.0E-4 ? Vec3.ZERO : toTwin.normalize().scale(1.5);
        return target.position().add(offset);
    }

    private Vec3 behind(LivingEntity target) {
        Vec3 away = target.position().subtract(this.twin.position()).multiply(1, 0, 1);
        // 2.5 blocks past the target on the side away from the twin.
        Vec3 offset = away.lengthSqr() < 1.0E-4 ? Vec3.ZERO : away.normalize().scale(2.5);
        return target.position().add(offset);
    }

    private Vec3 escapePoint(LivingEntity target) {
        Vec3 away = this.twin.position().subtract(target.position()).multiply(1, 0, 1);
        Vec3 dir = away.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0f, this.twin.getYRot() + 180f) : away.normalize();
        // 13 blocks directly away from the target at the twin's current height; unlike
        // escapeCrystal, no ground lookup is made.
        return this.twin.position().add(dir.scale(13.0));
    }

    // Pillar, bridge, clutch: the tricks that reach places a sword cannot

    private void startPillar() {
        BlockPos feet = this.twin.blockPosition();
        this.pillarX = feet.getX() + 0.5;
        this.pillarZ = feet.getZ() + 0.5;
        this.pillarBaseY = feet.getY();
        this.placed = 0;
        enter(MirrorFigure.Action.PILLAR);
        this.twin.hold(EquipmentSlot.MAINHAND, new ItemStack(Items.COBBLESTONE));
    }

    private void tickPillar(ServerLevel level, @Nullable LivingEntity target) {
        this.twin.getLookControl().setLookAt(this.twin.getX(), this.twin.getY() - 4.0, this.twin.getZ());
        // Hold the column on the spot: no drifting off the pillar mid-rise.
        Vec3 dm = this.twin.getDeltaMovement();
        // Each tick sets horizontal speed to half the offset from the column centre, so any drift
        // shrinks by half per tick.
        this.twin.setDeltaMovement((this.pillarX - this.twin.getX()) * 0.5, dm.y, (this.pillarZ - this.twin.getZ()) * 0.5);

        // Place the next block once we have risen above its cell, otherwise jump.
        BlockPos next = BlockPos.containing(this.pillarX, this.pillarBaseY + this.placed, this.pillarZ);
        // The next cell is filled only once the twin's feet are more than 1.02 above its bottom,
        // meaning the jump has cleared it.
        if (this.twin.getY() > next.getY() + 1.02) {
            BlockState there = level.getBlockState(next);
            if (there.canBeReplaced() && this.twin.placeTemporary(level, next, Blocks.COBBLESTONE.defaultBlockState())) {
                this.twin.swingArm();
                level.playSound(null, next, SoundEvents.STONE_PLACE, this.twin.getSoundSource(), 1f, 0.8f);
            }
            // The count advances even if the cell was occupied or placement failed, so a blocked
            // cell is skipped rather than retried.
            this.placed++;
        } else if (this.twin.onGround() && this.stateTicks > 2) {
            this.twin.hop();
        }

        // A solid block two cells above the feet blocks the next rise.
        boolean blockedAbove = !level.getBlockState(this.twin.blockPosition().above(2)).getCollisionShape(level, this.twin.blockPosition().above(2)).isEmpty();
        boolean high = target == null || this.twin.getY() >= target.getY() - 0.3;
        // Stops once level with the target (within 0.3 blocks) and standing, or at 14 blocks, a
        // ceiling, or 220 ticks. Resetting the counters makes chase recheck the path at once.
        if ((high && this.twin.onGround()) || this.placed >= PILLAR_HEIGHT || blockedAbove || this.stateTicks > PILLAR_MAX) {
            this.unreachableTicks = 0;
            this.repathTicks = 0;
            finish();
        }
    }

    /** Is there a gap worth bridging in the direction of the target? */
    private boolean gapTowards(ServerLevel level, LivingEntity target) {
        Vec3 dir = horizontalDirTo(target.position());
        double dist = Math.min(this.twin.horizontalDistance(target), 12.0);
        // Checks from the cell under the twin's feet downward.
        int floor = this.twin.blockPosition().getY() - 1;
        for (double s = 1.0; s < dist; s += 0.5) {
            BlockPos column = BlockPos.containing(this.twin.getX() + dir.x * s, floor, this.twin.getZ() + dir.z * s);
            boolean hole = true;
            // A sample counts as a gap only when that cell and the two below it can all be
            // replaced, a drop at least 3 deep. Samples run every 0.5 blocks from 1 block out to
            // at most 12.
            for (int down = 0; down < 3; down++) {
                if (!level.getBlockState(column.below(down)).canBeReplaced()) {
                    hole = false;
                    break;
                }
            }
            if (hole) return true;
        }
        return false;
    }

    private void startBridge(LivingEntity target) {
        this.lockedDir = horizontalDirTo(target.position());
        this.bridgeY = this.twin.blockPosition().getY() - 1;
        this.placed = 0;
        enter(MirrorFigure.Action.BRIDGE);
        this.twin.hold(EquipmentSlot.MAINHAND, new ItemStack(Items.COBBLESTONE));
        this.twin.setPose(Pose.CROUCHING);
        this.twin.setShiftKeyDown(true); // sneak, like a player bridging
    }

    private void tickBridge(ServerLevel level, @Nullable LivingEntity target) {
        if (target == null) {
            finish();
            return;
        }
        // Face away from the target and look down at the edge, bridging backwards.
        Vec3 dir = this.lockedDir;
        this.twin.getLookControl().setLookAt(this.twin.getX() - dir.x * 0.3, this.twin.getY() - 2.0, this.twin.getZ() - dir.z * 0.3);
        // Mth.atan2 gives the angle of the reversed direction; converting it to degrees and
        // subtracting 90 yields a yaw facing away from the target, so the twin moves backwards
        // along the bridge.
        float awayYaw = (float) (Mth.atan2(-dir.z, -dir.x) * 57.2957763671875) - 90f;
        this.twin.setYRot(awayYaw);
        this.twin.yBodyRot = awayYaw;

        // Places at the original floor height, half a block ahead of the twin toward the target.
        BlockPos under = BlockPos.containing(this.twin.getX() + dir.x * 0.5, this.bridgeY, this.twin.getZ() + dir.z * 0.5);
        if (level.getBlockState(under).canBeReplaced()) {
            if (!this.twin.placeTemporary(level, under, Blocks.COBBLESTONE.defaultBlockState())) {
                finish();
                return;
            }
            this.placed++;
            this.twin.swingArm();
            level.playSound(null, under, SoundEvents.STONE_PLACE, this.twin.getSoundSource(), 1f, 0.8f);
        }
        // Steady 0.11 blocks per tick toward the target. Vertical speed is kept so an unsupported
        // twin can still fall.
        this.twin.setDeltaMovement(dir.x * 0.11, this.twin.getDeltaMovement().y, dir.z * 0.11);

        // End the bridge when close, or when a real path exists and no gap is left ahead.
        if (this.stateTicks % 10 == 0) {
            Path path = this.twin.getNavigation().createPath(target, 1);
            this.reachable = path != null && path.canReach();
        }
        // Finished when within 2.5 blocks, or, after the first 10 ticks, once a path exists and no
        // gap remains ahead. Path checks run every 10 state ticks.
        boolean done = this.twin.horizontalDistance(target) < 2.5
                || (this.reachable && this.stateTicks > 10 && !gapTowards(level, target));
        // Dropping below half a block above bridgeY means the twin has left the bridge, which also
        // ends it.
        if (done || this.placed >= BRIDGE_BLOCKS || this.stateTicks > BRIDGE_MAX || this.twin.getY() < this.bridgeY + 0.5) {
            this.unreachableTicks = 0;
            finish();
        }
    }

    /** Starts a water clutch when falling fast toward solid ground within five blocks. */
    private boolean shouldClutch(ServerLevel level) {
        // Needs a fall of at least 5 blocks at a downward speed of 0.4 or more, and permission to
        // build.
        if (this.twin.onGround() || this.twin.isInWater()) return false;
        if (this.twin.fallDistance < 5) return false;
        if (this.twin.getDeltaMovement().y > -0.4) return false;
        if (!this.twin.canBuild(level)) return false;
        if (this.state == MirrorFigure.Action.DYING) return false;

        BlockPos feet = this.twin.blockPosition();
        // Scans the five cells below the feet. The first cell with a collision shape is the
        // landing block, and the cell above it must be air to take the water.
        for (int i = 1; i <= 5; i++) {
            BlockPos p = feet.below(i);
            BlockState s = level.getBlockState(p);
            if (!s.getCollisionShape(level, p).isEmpty()) {
                // On a match the clutch state is reset here, so tickClutch always starts unplaced
                // with a landed count of 0.
                if (level.getBlockState(p.above()).isAir()) {
                    this.clutchPos = p.above();
                    this.clutchPlaced = false;
                    this.clutchLanded = 0;
                    return true;
                }
                return false;
            }
            // A non-air cell without collision (such as a liquid) before the landing block cancels
            // the clutch.
            if (!s.isAir()) return false;
        }
        return false;
    }

    private void tickClutch(ServerLevel level) {
        this.twin.getLookControl().setLookAt(this.twin.getX(), this.twin.getY() - 4.0, this.twin.getZ());
        BlockPos pos = this.clutchPos;
        if (pos == null) {
            finish();
            return;
        }
        if (!this.clutchPlaced) {
            // Water is placed only once the twin is within 2.2 blocks above the cell. Until then
            // each tick retries, and landing first simply ends the clutch.
            if (this.twin.getY() - pos.getY() < 2.2 && this.twin.placeTemporary(level, pos, Blocks.WATER.defaultBlockState(), 80)) {
                this.clutchPlaced = true;
                this.twin.resetFallDistance();
                this.twin.swingArm();
                level.playSound(null, pos, SoundEvents.BUCKET_EMPTY, this.twin.getSoundSource(), 1f, 1f);
                this.twin.hold(EquipmentSlot.MAINHAND, new ItemStack(Items.BUCKET));
            } else if (this.twin.onGround()) {
                finish(); // landed before the water went down
                return;
            }
        } else if (this.twin.isInWater() || this.twin.onGround()) {
            // Stay in the water a few ticks, then scoop it back up.
            this.twin.resetFallDistance();
            // After 5 ticks in water or on ground the water is scooped back. CLUTCH_MAX below
            // still restores it if this is never reached.
            if (++this.clutchLanded >= 5) {
                this.twin.restoreTemporary(level, pos);
                this.twin.swingArm();
                level.playSound(null, pos, SoundEvents.BUCKET_FILL, this.twin.getSoundSource(), 1f, 1f);
                finish();
                return;
            }
        }
        // A timeout always restores placed water, so no clutch water outlives the state.
        if (this.stateTicks > CLUTCH_MAX) {
            if (this.clutchPlaced) this.twin.restoreTemporary(level, pos);
            finish();
        }
    }

    // Apple, taunt, totem, summon

    private void startEat() {
        // The 300-tick cooldown is set on start; an interruption shortens it to 140.
        this.eatCooldown = 300;
        this.twin.eatInterrupted = false;
        enter(MirrorFigure.Action.EAT);
        this.twin.hold(EquipmentSlot.MAINHAND, new ItemStack(Items.GOLDEN_APPLE));
        this.twin.startUsingItem(InteractionHand.MAIN_HAND);
    }

    private void tickEat(@Nullable LivingEntity target) {
        if (target != null) look(target);
        // Keep backing off slowly while eating.
        this.twin.getMoveControl().strafe(-0.4f, this.strafeDir * 0.3f);
        if (this.twin.eatInterrupted) {
            this.twin.eatInterrupted = false;
            this.eatCooldown = 140;
            this.twin.playSound(SoundEvents.ITEM_BREAK.value(), 1f, 1.4f);
            finish();
        } else if (this.stateTicks > 2 && !this.twin.isUsingItem()) {
            // Success is detected when the item use has ended on its own after tick 2. The twin
            // then heals 12% of max health and uses up one apple.
            this.twin.heal(this.twin.getMaxHealth() * 0.12f);
            this.twin.useApple();
            this.twin.playSound(SoundEvents.PLAYER_BURP, 1f, 1f);
            finish();
        } else if (this.stateTicks > EAT_MAX) {
            finish();
        }
    }

    /** Crouch-spams back at a target that has been doing the same. */
    private void tickTaunt(@Nullable LivingEntity target) {
        if (target != null) look(target);
        // Alternates pose every 3 ticks: crouch on ticks 1-2, stand 3-5, crouch 6-8, and so on
        // until tick 24.
        this.twin.setPose(this.stateTicks / 3 % 2 == 0 ? Pose.CROUCHING : Pose.STANDING);
        if (this.stateTicks >= TAUNT_LENGTH) finish();
    }

    /**
     * The totem pop that replaces the twin's death: the totem effect and a knockback burst,
     * a quick heal up to 60% health, phase two, then two echoes.
     */
    private void tickTotem(ServerLevel level) {
        this.twin.getNavigation().stop();
        if (this.stateTicks == TOTEM_POP) {
            // Broadcasts an entity event for the twin at the pop tick, then clears the offhand
            // totem and all effects.
            level.broadcastEntityEvent(this.twin, (byte) 35);
            this.twin.hold(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            this.twin.removeAllEffects();
            // Shockwave: push everything nearby away.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, this.twin.getBoundingBox().inflate(5),
                    e -> e != this.twin && !(e instanceof MirrorFigure))) {
                Vec3 out = e.position().subtract(this.twin.position()).multiply(1, 0, 1).normalize();
                e.knockback(1.2, -out.x, -out.z, this.twin.damageSources().mobAttack(this.twin), 0f);
                e.syncVelocity = true;
            }
        }
        if (this.stateTicks > TOTEM_POP && this.stateTicks <= TOTEM_AWAKEN) {
            // Heal toward 60% of max health over 20 ticks.
            float goal = this.twin.getMaxHealth() * HollowTwinEntity.TOTEM_HEALTH;
            // Adds a twentieth of the 60% goal each tick, capped at the goal. With 300 max health
            // the goal is 180, +9 per tick, so even from almost nothing it is reached by tick 30.
            this.twin.setHealth(Math.min(goal, this.twin.getHealth() + goal / 20f));
        }
        if (this.stateTicks == TOTEM_AWAKEN) {
            // Phase two starts at tick 30, so the finish at tick 60 hands the phase-two sword
            // through cleanUp.
            this.twin.enterPhaseTwo(level);
        }
        if (this.stateTicks == TOTEM_ECHOES) {
            // Echoes appear at tick 44, after the knockback and the heal.
            this.twin.spawnEchoes(level, 2);
        }
        if (this.stateTicks >= TOTEM_LENGTH) finish();
    }

    /** Tops the echoes back up to two. */
    private void tickSummon(ServerLevel level, @Nullable LivingEntity target) {
        if (target != null) look(target);
        if (this.stateTicks == SUMMON_SPAWN) {
            // Fills up to two echoes, clamped to 0 when there are already two or more.
            this.twin.spawnEchoes(level, Math.max(0, 2 - this.twin.echoes(level).size()));
        }
        // Returns to NONE without cleanUp; nothing held or posed was changed during the summon.
        if (this.stateTicks >= SUMMON_LENGTH) enter(MirrorFigure.Action.NONE);
    }
}
