/*
 * Runs a timed ritual on the server, driven entirely by the entity's own tick count. Splash rings
 * and a rising hum play throughout. A dust figure forms between ticks 16 and 75, the 3×3 water
 * layer below turns to glass at tick 76, and at tick 84 `rise` spawns the Twin and the rite
 * discards itself. The only state is the optional summoner UUID, which is written by `setSummoner`
 * before the rite ticks and read once, in `rise`. Because the rite is not saved, a rite that is
 * unloaded before tick 84 simply vanishes.
 */
package dev.talvilor.hollowtwin;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The short ritual before the Twin appears: ripples spread over the water, a
 * figure of dust rises facing the nearest player, the water under it turns to
 * glass, and then the Twin is spawned and the rite removes itself.
 *
 * <p>The rite cannot be hurt and is never saved.</p>
 */
public class MirrorRite extends Entity {

    /** The water turns to glass here, and the dust figure stops forming. */
    private static final int GLASS_TICK = 76;

    /** The Twin is spawned here. */
    private static final int RISE_TICK = 84;

    /** Colour of the rising figure's dust. */
    private static final int LIGHT = 0xCFEFFF;

    /** The player who started the rite, preferred as the Twin's first target. */
    private @Nullable UUID summoner;

    public MirrorRite(EntityType<? extends MirrorRite> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    void setSummoner(Player player) {
        this.summoner = player.getUUID();
    }

    @Override
    public void tick() {
        super.tick();
        // Particles, sounds and block changes only happen server side; a client copy of the rite
        // only runs the base tick.
        if (!(level() instanceof ServerLevel level)) return;

        int t = this.tickCount - 1; // 0 on the first tick
        double x = getX(), y = getY(), z = getZ();

        // Rings of splashes spreading out from the centre.
        if (t % 4 == 0) {
            // The radius grows from 0 to 1.5 over a 24-tick cycle that is sampled every 4 ticks
            // (t=0 gives 0, t=4 gives 0.25, t=20 gives 1.25, t=24 starts again at 0), so each
            // cycle has six rings.
            double r = (t % 24) / 24.0 * 1.5;
            for (int i = 0; i < 12; i++) {
                // There are twelve splash points, 30 degrees apart.
                double a = Math.PI * 2 * i / 12;
                level.sendParticles(ParticleTypes.SPLASH,
                        x + Math.cos(a) * r, y + 0.1, z + Math.sin(a) * r,
                        1, 0.0, 0.0, 0.0, 0.0);
            }
        }
        // The pitch climbs with time: t=0 gives 0.6, t=30 gives about 0.79 and t=60 gives 0.975,
        // so the hum sounds three times before the Twin appears.
        if (t % 30 == 0) {
            level.playSound(null, x, y, z, HollowTwin.RITE_HUM.get(),
                    SoundSource.HOSTILE, 1.5f, 0.6f + t / 160f);
        }

        // A dust figure slowly rises out of the pool, facing the nearest player.
        if (t >= GLASS_TICK - 60 && t < GLASS_TICK) {
            // The window runs from t=16 to t=75. `rise` goes from 0 at t=16 to 1.8 at t=66 and is
            // clamped there for the last ten ticks; for example, t=41 gives 25/50 × 1.8 = 0.9.
            double rise = Mth.clamp((t - (GLASS_TICK - 60)) / 50.0, 0.0, 1.0) * 1.8;
            Player watcher = level.getNearestPlayer(this, 32.0);
            // The rotation below turns the figure's local +z axis to the angle atan2(dz, dx), so
            // subtracting a quarter turn makes the figure's front face the watcher. With nobody
            // within 32 blocks it keeps yaw 0.
            float yaw = watcher == null ? 0f : (float) Math.atan2(
                    watcher.getZ() - z, watcher.getX() - x) - (float) Math.PI / 2;
            for (int i = 0; i < 6; i++) {
                double[] p = figurePoint();
                // The figure is 1.85 tall and is lowered by 1.8 − rise. Points that end up below
                // the rite's height are skipped, so the head shows first and the whole figure is
                // out once rise reaches 1.8.
                double fy = p[1] - (1.8 - rise);
                if (fy < 0.0) continue; // below the pool
                double fx = p[0] * Math.cos(yaw) - p[2] * Math.sin(yaw);
                double fz = p[0] * Math.sin(yaw) + p[2] * Math.cos(yaw);
                level.sendParticles(new DustParticleOptions(LIGHT, 0.7f),
                        x + fx, y + fy, z + fz, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }

        // The water under the rite turns to glass.
        if (t == GLASS_TICK) {
            // Subtracting 0.5 picks the block the rite stands in or on, and the 3×3 square around
            // it on that single layer is scanned.
            BlockPos centre = BlockPos.containing(x, y - 0.5, z);
            for (BlockPos p : BlockPos.betweenClosed(
                    centre.offset(-1, 0, -1), centre.offset(1, 0, 1))) {
                // Only water becomes glass; any other block in the square is left as it is.
                if (level.getBlockState(p).is(Blocks.WATER)) {
                    level.setBlock(p, Blocks.GLASS.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
            level.playSound(null, x, y, z, SoundEvents.GLASS_PLACE,
                    SoundSource.HOSTILE, 2.0f, 0.6f);
            level.sendParticles(ParticleTypes.END_ROD, x, y + 0.2, z,
                    30, 1.2, 0.1, 1.2, 0.02);
        }

        // `discard` stops further ticks, so the Twin is spawned once, even though the check is
        // `>=` rather than `==`.
        if (t >= RISE_TICK) {
            rise(level);
            discard();
        }
    }

    /**
     * A random point on the figure's head, body, arms or legs, relative to its
     * feet and before turning it to face the watcher.
     */
    private double[] figurePoint() {
        // One of five parts is chosen with equal chance: head (y 1.4 to 1.85), torso (0.75 to
        // 1.45), left and right arms at x ∓0.38, or legs (0 to 0.75). `w` lies in [-0.5, 0.5) and
        // sets the depth. A new array is returned on each call.
        double u = random.nextDouble(), v = random.nextDouble();
        double w = random.nextDouble() - 0.5;
        return switch (random.nextInt(5)) {
            case 0 -> new double[]{ (u - 0.5) * 0.5, 1.4 + v * 0.45, w * 0.5 };
            case 1 -> new double[]{ (u - 0.5) * 0.5, 0.75 + v * 0.7, w * 0.25 };
            case 2 -> new double[]{ -0.38 + (u - 0.5) * 0.2, 0.75 + v * 0.7, w * 0.25 };
            case 3 -> new double[]{ 0.38 + (u - 0.5) * 0.2, 0.75 + v * 0.7, w * 0.25 };
            // For the legs, `u` only picks the side, at ±0.12, while `v` gives both the sideways
            // jitter and the height.
            default -> new double[]{ ((u < 0.5 ? -0.12 : 0.12)) + (v - 0.5) * 0.2,
                    v * 0.75, w * 0.25 };
        };
    }

    private void rise(ServerLevel level) {
        HollowTwinEntity twin = HollowTwin.HOLLOW_TWIN.get()
                .create(level, EntitySpawnReason.TRIGGERED);
        // If creation fails, nothing is spawned, and `tick` still discards the rite afterwards.
        if (twin == null) return;

        Player summoner = this.summoner == null ? null
                : level.getPlayerByUUID(this.summoner);
        // The summoner is used only if they are in this level and closer than 48 blocks (the
        // squared distance is compared with 2304). Otherwise the nearest player within 48 blocks
        // is used, and if there is none the target is null.
        Player target = summoner != null
                && summoner.distanceToSqr(this) < 48.0 * 48.0 ? summoner
                : level.getNearestPlayer(this, 48.0);

        // Yaw is in degrees, and Minecraft's yaw 0 faces +z, so the atan2 angle minus 90 faces the
        // target. With no target the Twin gets a random yaw from 0 to 360.
        float yaw = target == null
                ? random.nextFloat() * 360
                : (float) (Mth.atan2(target.getZ() - getZ(),
                target.getX() - getX()) * Mth.RAD_TO_DEG) - 90;

        // The Twin stands on top of the block holding the rite; for example, y=62.9 gives 63.0.
        twin.snapTo(getX(), Mth.floor(getY()) + 1.0, getZ(), yaw, 0.0f);
        // Body and head are set to the same yaw so the Twin does not visibly turn from a default
        // heading on its first tick.
        twin.yBodyRot = yaw;
        twin.yHeadRot = yaw;
        // Persistence keeps the spawned Twin from despawning when players move away.
        twin.setPersistenceRequired();

        // Creative and spectator players are still faced, but they are never made the target.
        if (target != null && !target.isCreative() && !target.isSpectator()) {
            twin.setTarget(target);
        }
        level.addFreshEntity(twin);

        level.playSound(null, getX(), getY(), getZ(), HollowTwin.SHATTER.get(),
                SoundSource.HOSTILE, 2.5f, 0.7f);
        level.playSound(null, getX(), getY(), getZ(), HollowTwin.AWAKEN.get(),
                SoundSource.HOSTILE, 3.0f, 0.8f);
        level.sendParticles(HollowTwin.MIRROR_SHARD.get(),
                getX(), getY() + 1.0, getZ(), 40, 0.4, 0.8, 0.4, 0.2);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Every hit is refused, so the rite cannot be killed before it finishes.
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
