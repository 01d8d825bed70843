/*
 * Runs a fixed, self-timed summoning sequence as an invisible, invulnerable, unsaved entity. Each
 * server tick maps tickCount to a local clock t starting at 0. That clock drives a shrinking
 * particle vortex, three rings of root spikes at set ticks and a stomp cue. At ARRIVAL_TICK it
 * spawns the boss, faces it toward the summoner, shoves nearby players away and discards itself.
 * The summoner is kept as a UUID set by setup and resolved to a Player every tick. roomAbove is a
 * separate static check of the space a boss needs above a ground block.
 */
package dev.talvilor.sporewarden;

import java.util.UUID;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Summoning rite entity: a spore vortex and waves of root spikes play around the rite for
 * {@link #ARRIVAL_TICK} ticks, then the boss appears at the rite's position with an arrival burst. */
public class SporeRite extends Entity {
    /**
     * Because t is tickCount - 1, arrival happens on the 121st tick the rite lives.
     */
    static final int ARRIVAL_TICK = 120;

    /**
     * Only the UUID is kept. It resolves to null once that player is no longer in this level, and
     * arrival then uses a random facing and no target.
     */
    private @Nullable UUID summoner;

    public SporeRite(EntityType<? extends SporeRite> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /** Records the summoning player. */
    void setup(Player player) {
        this.summoner = player.getUUID();
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        // t starts at 0 on the first tick, so the fixed wave ticks below line up with the rite's
        // own age.
        int t = tickCount - 1;
        Player summoner = this.summoner == null ? null : level.getPlayerByUUID(this.summoner);

        // Spore vortex tightening around the rite.
        double radius = Math.max(1.2, 5.5 - t / 24.0);
        for (int i = 0; i < 6; i++) {
            // Six particles sit 60 degrees apart, and the ring turns 0.2 rad per tick. With count
            // 0, the offset arguments act as one particle's motion, here pointing inward.
            double a = t * 0.2 + i * (Math.PI / 3);
            level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR,
                    getX() + Math.cos(a) * radius, getY() + 0.3 + random.nextDouble() * 1.8,
                    getZ() + Math.sin(a) * radius, 0, -Math.cos(a) * 0.05, 0.04, -Math.sin(a) * 0.05, 1);
        }
        if (t % 3 == 0) {
            level.sendParticles(ParticleTypes.MYCELIUM, getX(), getY() + 0.5, getZ(),
                    6, 0.8, 0.3, 0.8, 0.02);
        }
        // Three waves of root spikes erupt in a shrinking ring.
        if (t == 20 || t == 45 || t == 70) {
            // t 20 gives 5 spikes on radius about 3.76. t 45 gives 6 on 3.2, and t 70 gives 7 on
            // about 2.64.
            int roots = 5 + t / 25;
            double r = 4.2 - t / 45.0;
            level.playSound(null, getX(), getY(), getZ(), SporeWarden.ROOT_RISE.get(),
                    SoundSource.HOSTILE, 2.0F, 0.7F);
            for (int i = 0; i < roots; i++) {
                // Adding t * 0.15 rotates each wave, so its spikes do not rise where the last ones
                // did.
                double a = i * (Math.PI * 2 / roots) + t * 0.15;
                Vec3 p = new Vec3(getX() + Math.cos(a) * r, getY(), getZ() + Math.sin(a) * r);
                BlockPos g = SporeWardenFightGoal.groundBelow(level, p, 3);
                // Points with no ground within 3 blocks below get no spike. Spikes have no owner
                // and 0 damage.
                if (g != null) RootSnare.spawnSpike(level, null,
                        new Vec3(p.x, g.getY() + 1, p.z), 0F);
            }
        }
        if (t == 95) {
            level.playSound(null, getX(), getY(), getZ(), SporeWarden.STOMP.get(),
                    SoundSource.HOSTILE, 2.5F, 0.6F);
        }
        if (t >= ARRIVAL_TICK) {
            arrive(level, summoner);
            discard();
        }
    }

    private void arrive(ServerLevel level, @Nullable Player summoner) {
        SporeWardenEntity boss = SporeWarden.SPORE_WARDEN.get().create(level, EntitySpawnReason.TRIGGERED);
        // If creation fails, the rite is still discarded by tick, and no boss appears.
        if (boss == null) return;
        // atan2 gives the angle from +X. Subtracting 90 turns it into entity yaw. Example: a
        // summoner due east gives 0 - 90 = -90, which faces +X.
        float yaw = summoner != null
                ? (float) (Mth.atan2(summoner.getZ() - getZ(), summoner.getX() - getX()) * Mth.RAD_TO_DEG) - 90F
                : random.nextFloat() * 360F;
        boss.snapTo(getX(), getY(), getZ(), yaw, 0F);
        // Body and head get the same yaw, so the boss does not visibly swing round on its first
        // tick.
        boss.yBodyRot = yaw;
        boss.yHeadRot = yaw;
        boss.setPersistenceRequired();
        // Creative or spectator summoners are not targeted, and the boss picks its own target.
        if (summoner != null && !summoner.isCreative() && !summoner.isSpectator()) {
            boss.setTarget(summoner);
        }
        level.addFreshEntity(boss);
        SporeWarden.roar(level, getX(), getY() + 3.8, getZ(), 5.0F, 0.75F);
        level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, getX(), getY() + 3, getZ(),
                80, 2.0, 2.0, 2.0, 0.15);
        level.sendParticles(ParticleTypes.MYCELIUM, getX(), getY() + 1.5, getZ(),
                60, 2.5, 1.0, 2.5, 0.08);
        // Knockback for anyone crowding the emergence point.
        for (Player p : level.getEntitiesOfClass(Player.class, boss.getBoundingBox().inflate(10),
                LivingEntity::isAlive)) {
            if (p.isCreative() || p.isSpectator()) continue;
            // The push is horizontal and points away from the rite centre. A player exactly on the
            // centre is pushed along +X so normalize never divides by zero.
            Vec3 away = p.position().subtract(position()).multiply(1, 0, 1);
            Vec3 dir = away.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : away.normalize();
            p.push(dir.x * 1.1, 0.4, dir.z * 1.1);
            // Marks the push to be sent to the player's client.
            p.syncVelocity = true;
        }
    }

    /** Whether the 5x5x7 column above the ground point is free of collision. */
    static boolean roomAbove(ServerLevel level, BlockPos ground) {
        // Checks a 5x5 footprint centred on the ground block, heights 1 to 7 above it. The first
        // collision shape found fails the whole check.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                for (int y = 1; y <= 7; y++) {
                    BlockPos p = ground.offset(x, y, z);
                    if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // The rite ignores all damage, so the sequence cannot be cut short.
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Nothing is written, so a rite in an unloaded chunk is lost, which is why the save hooks
        // below are empty.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
