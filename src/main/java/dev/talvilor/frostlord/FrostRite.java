/*
 * Runs a timed summoning show on the server and then replaces itself with a Frost Lord on its own
 * spot. Everything each tick derives from the tick count: a closing ring of snowflakes, a rising
 * column, periodic sounds, a ring of spikes between ticks 50 and 120, a burst at the centre, and
 * at tick 170 arrive spawns the lord and the rite discards itself. It ignores damage and is left
 * out of chunk saves, so a rite exists only while its chunk stays loaded. setup must run before it
 * ticks for the lord to face and target the summoner.
 */
package dev.talvilor.frostlord;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Invisible entity that plays the summoning rite and spawns the Frost Lord on its spot when
 * the rite ends.
 */
public class FrostRite extends Entity {
    /**
     * Spikes appear every 10 ticks from 50 to 120, which gives eight, at (t - 50) / 10 times an
     * eighth of a turn, spaced 45 degrees apart.
     */
    private static final int SPIKES_FROM = 50;
    private static final int SPIKES_TO = 120;
    private static final int ARRIVAL_TICK = 170;

    /**
     * Null when setup was never called; the lord then gets a random facing and no target.
     */
    private @Nullable UUID summoner;

    public FrostRite(EntityType<? extends FrostRite> type, Level level) {
        super(type, level);
        // No physics, so the rite neither falls nor is pushed while the sequence plays.
        this.noPhysics = true;
    }

    void setup(Player player) {
        this.summoner = player.getUUID();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder entityData) {
    }

    /** Never killable: the rite must be seen through. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        int t = this.tickCount - 1; // 0 on the spawn tick
        // The ring of snowflakes closes in while the column grows higher.
        double ring = Math.max(1.5, 8.0 - t / 30.0);
        double height = Math.min(12.0, t / 12.0);
        for (int i = 0; i < 4; i++) {
            // Four flakes 90 degrees apart rotate by 0.18 radians per tick; with a count of 0 the
            // offsets act as a velocity, and (-sin, cos) is tangent to the ring, so the flakes
            // swirl around it.
            double a = t * 0.18 + i * Math.PI / 2;
            double y = getY() + this.random.nextDouble() * (1.0 + height);
            double x = getX() + Math.cos(a) * ring;
            double z = getZ() + Math.sin(a) * ring;
            level.sendParticles(ParticleTypes.SNOWFLAKE, x, y, z, 0,
                    -Math.sin(a) * 0.4, 0.05, Math.cos(a) * 0.4, 1.0);
        }
        // The blizzard sounds at ticks 0, 40, 80, 120 and 160, louder each time, since volume is 2
        // plus t / 60.
        if (t % 40 == 0) {
            level.playSound(null, getX(), getY() + 2.0, getZ(),
                    FrostLord.BLIZZARD.get(), SoundSource.HOSTILE, 2.0F + t / 60.0F, 0.6F);
        }
        if (t == 30 || t == 100) {
            level.playSound(null, getX(), getY(), getZ(), FrostLord.RUMBLE.get(),
                    SoundSource.HOSTILE, 4.0F, t == 30 ? 0.6F : 0.5F);
        }
        // Fangs of ice raised around before he appears.
        if (t >= SPIKES_FROM && t <= SPIKES_TO && (t - SPIKES_FROM) % 10 == 0) {
            double a = (t - SPIKES_FROM) / 10.0 * Math.PI * 2 / 8.0;
            Vec3 p = new Vec3(getX() + Math.cos(a) * 6.5, getY(), getZ() + Math.sin(a) * 6.5);
            // When groundBelow finds nothing the spike for that angle is skipped; spikes stand one
            // block above the ground, with no owner and no damage.
            BlockPos ground = FrostLordFightGoal.groundBelow(level, p, 3);
            if (ground != null) {
                FrostSpike.spawn(level, null,
                        new Vec3(p.x, ground.getY() + 1.0, p.z), 0.0F);
            }
        }
        // He materialises on the column.
        if (t > SPIKES_TO + 10) {
            level.sendParticles(ParticleTypes.SNOWFLAKE, getX(), getY() + 1.0 + this.random.nextDouble() * 10,
                    getZ(), 12, 0.8, 1.5, 0.8, 0.05);
            level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.5, getZ(),
                    4, 1.0, 0.2, 1.0, 0.02);
        }
        if (t >= ARRIVAL_TICK) {
            // The rite is discarded even when arrive returns early, so it never outlives tick 170.
            arrive(level);
            discard();
        }
    }

    private void arrive(ServerLevel level) {
        // If create returns null no lord appears, but the rite is still removed.
        FrostLordEntity lord = FrostLord.FROST_LORD.get().create(level, EntitySpawnReason.TRIGGERED);
        if (lord == null) {
            return;
        }
        Player summoner = this.summoner == null ? null : level.getPlayerByUUID(this.summoner);
        // atan2 gives the angle toward the summoner from +X; subtracting 90 gives Minecraft yaw. A
        // summoner due east gives 0 minus 90, which is -90, facing east.
        float yaw = summoner != null
                ? (float) (Mth.atan2(summoner.getZ() - getZ(), summoner.getX() - getX()) * Mth.RAD_TO_DEG) - 90.0F
                : this.random.nextFloat() * 360.0F;
        lord.snapTo(getX(), getY(), getZ(), yaw, 0.0F);
        lord.yBodyRot = yaw;
        lord.yHeadRot = yaw;
        // Persistence keeps the summoned lord from despawning.
        lord.setPersistenceRequired();
        // Creative and spectator summoners are not targeted.
        if (summoner != null && !summoner.isCreative() && !summoner.isSpectator()) {
            lord.setTarget(summoner);
        }
        level.addFreshEntity(lord);
        FrostLord.roar(level, getX(), getY() + 6.0, getZ(), 6.0F, 0.6F);
        level.sendParticles(ParticleTypes.SNOWFLAKE, getX(), getY() + 4.0, getZ(),
                150, 2.5, 3.5, 2.5, 0.3);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()),
                getX(), getY() + 3.0, getZ(), 80, 2.0, 3.0, 2.0, 0.3);
        // Everything standing close is thrown off by his arrival.
        var shards = level.getEntitiesOfClass(LivingEntity.class,
                lord.getBoundingBox().inflate(6.0, 2.0, 6.0), e -> e != lord);
        for (LivingEntity e : shards) {
            // The push is flat and points away from the rite; an entity exactly on the centre
            // falls back to +X instead of normalizing a zero vector.
            Vec3 away = e.position().subtract(position()).multiply(1.0, 0.0, 1.0);
            Vec3 dir = away.lengthSqr() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : away.normalize();
            e.push(dir.x * 1.2, 0.4, dir.z * 1.2);
            // Flagged so the new velocity is sent to clients.
            e.syncVelocity = true;
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
