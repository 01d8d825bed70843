/*
 * A short-lived tornado entity that, each server tick, slides horizontally toward the closest
 * eligible player (or other living creature), keeps itself one block above the ground, and drags,
 * lifts and periodically damages living things inside its box. Every sixth tick, while mob
 * griefing is on, it moves one sand block from under its footprint to a random spot a few blocks
 * away. The client side only draws swirling dust. Owner, damage, speed and the reference height
 * originY are set by spawn before the entity is added, and exist only in memory.
 */
package dev.talvilor.dunesovereign;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Dune Sovereign's sand tornado. It roams toward the nearest player
 * (or, failing that, the nearest other creature), lifts and swirls
 * anything inside its funnel, shifts sand blocks around it when mob
 * griefing is on, and dissipates on its own after {@link #MAX_TICKS}.
 */
public class SandstormFunnel extends Entity implements GeoEntity {
    /**
     * 140 ticks; tick() discards the funnel once tickCount reaches this.
     */
    public static final int MAX_TICKS = 20 * 7;

    /**
     * Horizontal half-width of the lift box, so the box spans 8.4 blocks across and runs from half
     * a block below the funnel to 4.5 above.
     */
    private static final double PULL_RADIUS = 4.2D;
    private static final RawAnimation IDLE = RawAnimation
            .begin()
            .thenLoop("animation.sandstorm_funnel.idle");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private @Nullable UUID ownerUuid;
    private float damage = 3.0f;
    /**
     * Block row of the spawn height; never updated, so sand reshaping stays within a fixed band
     * around where the funnel appeared even as it climbs or descends.
     */
    private int originY;
    private double speed = 0.14D;

    public SandstormFunnel(EntityType<? extends SandstormFunnel> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    static SandstormFunnel spawn(
            ServerLevel level,
            @Nullable DuneSovereignEntity owner,
            Vec3 pos,
            float damage,
            double speed
    ) {
        SandstormFunnel funnel = new SandstormFunnel(DuneSovereign.SANDSTORM_FUNNEL.get(), level);
        // Only the position matters; rotation is zeroed because the funnel never turns.
        funnel.snapTo(pos.x, pos.y, pos.z, 0.0f, 0.0f);
        // Only the owner's UUID is kept; owner() resolves it again on each use, so a missing or
        // unloaded boss simply yields null.
        funnel.ownerUuid = owner != null ? owner.getUUID() : null;
        funnel.damage = damage;
        funnel.speed = speed;
        funnel.originY = (int) Math.floor(pos.y);
        level.addFreshEntity(funnel);
        return funnel;
    }

    boolean belongsTo(DuneSovereignEntity boss) {
        return ownerUuid != null && ownerUuid.equals(boss.getUUID());
    }

    /**
     * Returns null both when no owner was recorded and when the UUID no longer resolves to a
     * DuneSovereignEntity in this level.
     */
    private @Nullable DuneSovereignEntity owner(ServerLevel level) {
        if (ownerUuid == null) {
            return null;
        }
        Entity e = level.getEntity(ownerUuid);
        return e instanceof DuneSovereignEntity d ? d : null;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            // Dense orbiting sand columns.
            for (int i = 0; i < 3; i++) {
                // The angle advances 0.45 rad per tick, and each of the three columns is offset by
                // 2.1 rad so they stay spread around the funnel; radii grow 0.7, 1.15, 1.6 and
                // heights 0.4, 1.3, 2.2.
                double a = tickCount * 0.45D + i * 2.1D;
                double r = 0.7D + i * 0.45D;
                // The velocity (-sin a, cos a) is tangent to the circle, so each speck drifts
                // along its orbit while rising at 0.08.
                level().addParticle(
                        new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.SAND.defaultBlockState()),
                        getX() + Math.cos(a) * r,
                        getY() + 0.4D + i * 0.9D,
                        getZ() + Math.sin(a) * r,
                        -Math.sin(a) * 0.08D, 0.08D, Math.cos(a) * 0.08D
                );
            }
            return;
        }
        ServerLevel level = (ServerLevel) level();
        // The expiry check comes before any movement or damage, so the last tick only plays the
        // dissipation burst.
        if (tickCount >= MAX_TICKS) {
            level.playSound(null, getX(), getY() + 1.0D, getZ(), DuneSovereign.SAND_SHIFT.get(), SoundSource.HOSTILE, 1.1f, 0.75f);
            level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.SAND.defaultBlockState()),
                    getX(), getY() + 1.0D, getZ(), 20, 0.9D, 0.8D, 0.9D, 0.06D);
            discard();
            return;
        }
        // Loops the wind sound at ticks 1, 21, 41 and so on.
        if (tickCount % 20 == 1) {
            level.playSound(null, getX(), getY() + 1.0D, getZ(), DuneSovereign.FUNNEL_LOOP.get(), SoundSource.HOSTILE, 1.3f, 0.9f + random.nextFloat() * 0.2f);
        }

        roamTowardTarget(level);
        liftVictims(level);
        // The game-rule check gates only block changes; movement and lifting run regardless.
        if (tickCount % 6 == 0 && level.getGameRules().get(GameRules.MOB_GRIEFING)) {
            reshapeSand(level);
        }
    }

    private void roamTowardTarget(ServerLevel level) {
        List<Player> players = level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(28.0D),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator());
        // Nearest by squared distance; survival players within 28 blocks always win over other
        // creatures.
        LivingEntity target = players.stream().min(Comparator.comparingDouble(p -> p.distanceToSqr(this))).orElse(null);
        if (target == null) {
            // No players nearby: chase the nearest other creature instead.
            target = level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(18.0D),
                    e -> e.isAlive() && !(e instanceof DuneSovereignEntity)
                            && !(e instanceof Player p && (p.isCreative() || p.isSpectator()))).stream()
                    .min(Comparator.comparingDouble(e -> e.distanceToSqr(this))).orElse(null);
        }
        double vx = 0.0D;
        double vz = 0.0D;
        if (target != null) {
            Vec3 to = target.position().subtract(position()).multiply(1.0D, 0.0D, 1.0D);
            // Stops moving once the target is within 0.5 blocks horizontally (0.25 squared), which
            // keeps normalize() away from a zero vector.
            if (to.lengthSqr() > 0.25D) {
                Vec3 dir = to.normalize();
                vx = dir.x * speed;
                vz = dir.z * speed;
            }
        } else {
            // Nothing to chase: drift in slow circles.
            double ang = tickCount * 0.09D;
            // With the default speed 0.14 the drift is 0.084 blocks per tick around a circle
            // taking about 70 ticks per lap.
            vx = Math.cos(ang) * speed * 0.6D;
            vz = Math.sin(ang) * speed * 0.6D;
        }
        double nx = getX() + vx;
        double nz = getZ() + vz;
        // When no ground is found within the search the funnel keeps its current height instead of
        // falling; noPhysics means setPos is not blocked by blocks.
        BlockPos g = DuneSovereignFightGoal.groundBelow(level, new Vec3(nx, getY(), nz), 4);
        double ny = g != null ? g.getY() + 1.0D : getY();
        setPos(nx, ny, nz);
    }

    private void liftVictims(ServerLevel level) {
        DuneSovereignEntity boss = owner(level);
        AABB box = new AABB(getX() - PULL_RADIUS, getY() - 0.5D, getZ() - PULL_RADIUS,
                getX() + PULL_RADIUS, getY() + 4.5D, getZ() + PULL_RADIUS);
        // Movement is applied every tick, but damage only every 12th tick, e.g. 12, 24, 36.
        boolean dealDamage = tickCount % 12 == 0;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                ent -> ent.isAlive() && !(ent instanceof DuneSovereignEntity)
                        && !(ent instanceof Player p && (p.isCreative() || p.isSpectator())))) {
            Vec3 toCenter = position().subtract(e.position()).multiply(1.0D, 0.0D, 1.0D);
            // Victims within 0.2 blocks of the axis get no inward pull, and since the tangent is
            // built from the pull they get no swirl either.
            Vec3 pull = toCenter.lengthSqr() > 0.04D ? toCenter.normalize().scale(0.18D) : Vec3.ZERO;
            // Swirl: the funnel spins victims around as it pulls them in.
            Vec3 tangent = new Vec3(-pull.z, 0.0D, pull.x).scale(0.9D);
            // Existing horizontal speed is damped to 55% before the pull is added, and vertical
            // speed is raised to at least 0.34 so victims are carried upward without being slowed
            // if already rising faster.
            e.setDeltaMovement(e.getDeltaMovement().x * 0.55D + pull.x + tangent.x,
                    Math.max(e.getDeltaMovement().y, 0.34D),
                    e.getDeltaMovement().z * 0.55D + pull.z + tangent.z);
            // Clearing fall distance every tick means victims take no fall damage from height
            // gained inside the funnel while still in it.
            e.resetFallDistance();
            // Forces the changed velocity to be sent to the client, which players need for the
            // push to take effect.
            e.syncVelocity = true;
            if (dealDamage) {
                // With a live owner, damage is credited to the boss with the funnel as the direct
                // source; otherwise it is plain magic with no attacker.
                DamageSource src = boss != null
                        ? level.damageSources().indirectMagic(this, boss)
                        : level.damageSources().magic();
                e.hurtServer(level, src, damage);
            }
        }
    }

    private void reshapeSand(ServerLevel level) {
        // Collect the top sand blocks with open air above them within
        // the storm's footprint.
        List<BlockPos> candidates = new ArrayList<>();
        int cx = (int) Math.floor(getX());
        int cz = (int) Math.floor(getZ());
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Drops the four corners of the 5x5 square, leaving 21 columns; e.g. (2,1) gives 5
                // and is kept, (2,2) gives 8 and is skipped.
                if (dx * dx + dz * dz > 5) {
                    continue;
                }
                // Scans seven rows from originY+3 down to originY-3 and stops at the first block
                // with a collision shape; only that top block can become a candidate.
                for (int y = originY + 3; y >= originY - 3; y--) {
                    BlockPos p = new BlockPos(cx + dx, y, cz + dz);
                    BlockState state = level.getBlockState(p);
                    if (state.getCollisionShape(level, p).isEmpty()) {
                        continue;
                    }
                    if ((state.is(Blocks.SAND) || state.is(Blocks.RED_SAND))
                            && level.isEmptyBlock(p.above())
                            && p.getY() >= originY - 3) {
                        candidates.add(p);
                    }
                    // Any solid top block ends the column's scan, so sand buried under stone or
                    // under another solid block is never taken.
                    break;
                }
            }
        }
        if (candidates.isEmpty()) {
            return;
        }
        // One block per call: a random candidate, with its exact state kept so red sand stays red
        // sand.
        BlockPos pick = candidates.get(random.nextInt(candidates.size()));
        BlockState sandState = level.getBlockState(pick);
        double ang = random.nextDouble() * Math.PI * 2.0D;
        // Landing distance from the funnel centre is 3 to 4.8 blocks in a random direction, which
        // puts it outside the 21-column pick area.
        double dist = 3.0D + random.nextDouble() * 1.8D;
        int rx = (int) Math.floor(getX() + Math.cos(ang) * dist);
        int rz = (int) Math.floor(getZ() + Math.sin(ang) * dist);
        // Top-most solid block at the landing spot; the sand goes on top of it.
        for (int y = originY + 4; y >= originY - 3; y--) {
            BlockPos base = new BlockPos(rx, y, rz);
            BlockState baseState = level.getBlockState(base);
            if (baseState.getCollisionShape(level, base).isEmpty()) {
                continue;
            }
            BlockPos drop = base.above();
            BlockState dropState = level.getBlockState(drop);
            // If the cell above the first solid block is occupied, holds fluid, is too high or
            // contains a living entity, the move is abandoned and the picked sand stays where it
            // is.
            if (drop.getY() > originY + 4
                    || (!dropState.isAir() && !dropState.canBeReplaced())
                    || !dropState.getFluidState().isEmpty()
                    || !level.getEntitiesOfClass(LivingEntity.class, new AABB(drop)).isEmpty()) {
                break;
            }
            // Removal and placement happen only once a valid landing cell is found, so sand is
            // never lost or duplicated.
            level.setBlockAndUpdate(pick, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(drop, sandState);
            level.playSound(null, drop.getX() + 0.5D, drop.getY() + 0.5D, drop.getZ() + 0.5D,
                    DuneSovereign.SAND_SHIFT.get(), SoundSource.HOSTILE, 0.8f, 0.85f + random.nextFloat() * 0.25f);
            level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, sandState),
                    pick.getX() + 0.5D, pick.getY() + 0.6D, pick.getZ() + 0.5D, 6, 0.3D, 0.3D, 0.3D, 0.05D);
            level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, sandState),
                    drop.getX() + 0.5D, drop.getY() + 0.6D, drop.getZ() + 0.5D, 6, 0.3D, 0.3D, 0.3D, 0.05D);
            break;
        }
    }

    /**
     * No synced fields: the client draws its particles from tickCount and position alone.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    /**
     * Always refuses damage, so the funnel cannot be destroyed before it expires.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        return false;
    }

    /**
     * Returning false keeps the funnel out of chunk saves, which is why the save-data methods
     * above read and write nothing.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single looping idle animation with no transition time, started on the first frame and
        // kept playing.
        controllers.add(new AnimationController<>("idle", 0, test -> test.setAndContinue(IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
