/*
 * Timer entity that runs a scripted summoning on the server. Each tick it works out t from
 * tickCount; it plays three beats that bounce nearby creatures, spreads rings of ground particles,
 * builds up smoke and rumbles, and at ARRIVAL_TICK spawns an UndermawEntity ten blocks below
 * before removing itself. Its only state is the summoner UUID that setup sets before the entity is
 * added. Nothing is written to save data and shouldBeSaved is false, so the rite is not saved with
 * the world. It ignores all damage.
 */
package dev.talvilor.undermaw;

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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The summoning rite started by the Quake Drum — drum beats, rings of ground and
 * rumbling, then an Undermaw emerges from below and targets the summoner.
 */
public class QuakeRite extends Entity {

    /**
     * Tick of t at which the Undermaw spawns: 170 ticks, about 8.5 seconds at 20 ticks a second.
     */
    static final int ARRIVAL_TICK = 170;

    /**
     * Stored as a UUID so the player can be looked up again at arrival; the lookup gives null if
     * they are no longer in this level.
     */
    private @Nullable UUID summoner;

    public QuakeRite(EntityType<? extends QuakeRite> type, Level level) {
        super(type, level);
        // noPhysics lets the rite ignore block collision while it stays where the drum placed it.
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    void setup(Player player) {
        this.summoner = player.getUUID();
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        int t = this.tickCount - 1;
        // The block under the rite, used for the particles
        BlockState ground = level.getBlockState(BlockPos.containing(getX(), getY() - 0.5, getZ()));
        if (ground.isAir()) {
            ground = Blocks.DIRT.defaultBlockState();
        }

        // Three beats 30 ticks apart, with pitch rising about 0.53, 0.63, 0.73; only grounded
        // living entities within 14 blocks across and 4 up or down are lifted, and syncVelocity
        // sends the push to the clients.
        if (t == 10 || t == 40 || t == 70) {
            level.playSound(null, getX(), getY(), getZ(), Undermaw.DRUM_LAYER.get(),
                    SoundSource.HOSTILE, 5, 0.5f + t / 300f);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(14, 4, 14), Entity::onGround)) {
                e.push(0, 0.25, 0);
                e.syncVelocity = true;
            }
        }

        // A ring of ground expanding outwards every 30 ticks
        int phase = t % 30;
        // The radius grows from 0 to just under 10 over each 30-tick cycle; example: phase 15
        // gives radius 5 and 31 points, each drawn with a one-in-three chance.
        double ringR = phase / 30.0 * 10.0;
        int points = 6 + (int) (ringR * 5);
        for (int i = 0; i < points; i++) {
            if (this.random.nextInt(3) == 0) {
                double a = Math.PI * 2 * i / points;
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        getX() + Math.cos(a) * ringR, getY() + 0.1, getZ() + Math.sin(a) * ringR,
                        1, 0.1, 0.05, 0.1, 0.05);
            }
        }
        if (t > 80) {
            // Smoke and debris growing as the arrival nears
            double s = (t - 80) / 90.0;
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, getX(), getY() + 0.3, getZ(),
                    1 + (int) (s * 3), 1.5 * s, 0.2, 1.5 * s, 0.03);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    getX(), getY() + 0.2, getZ(), 4 + (int) (s * 16), 2 * s, 0.3, 2 * s, 0.2);
        }
        // Rumbles at t 80, 100 and so on up to 160, each louder than the last: volume 3 + t/50 is
        // 4.6 at 80 and 6.2 at 160.
        if (t % 20 == 0 && t > 60) {
            level.playSound(null, getX(), getY(), getZ(), Undermaw.RUMBLE.get(),
                    SoundSource.HOSTILE, 3 + t / 50f, 0.5f);
        }

        // Using >= instead of == still triggers arrival if the count has passed the mark; arrive
        // and discard run on the same tick, so only one worm is spawned.
        if (t >= ARRIVAL_TICK) {
            arrive(level);
            discard();
        }
    }

    private void arrive(ServerLevel level) {
        UndermawEntity worm = Undermaw.UNDERMAW.get().create(level, EntitySpawnReason.TRIGGERED);
        // If creation fails, nothing spawns, but the rite is still discarded by tick.
        if (worm == null) {
            return;
        }
        // Face the summoner if they are still around, otherwise a random direction
        Player summoner = this.summoner == null ? null : level.getPlayerByUUID(this.summoner);
        float yaw = summoner != null
                ? (float) (Mth.atan2(summoner.getZ() - getZ(), summoner.getX() - getX()) * (180F / (float) Math.PI)) - 90F
                : this.random.nextFloat() * 360F;
        // Starts ten blocks below the rite with pitch -85, pointing almost straight up.
        worm.snapTo(getX(), getY() - 10, getZ(), yaw, -85f);
        worm.setPersistenceRequired();
        worm.resetBody(new Vec3(0, -1, 0));
        // Creative and spectator summoners are faced but not targeted.
        if (summoner != null && !summoner.isCreative() && !summoner.isSpectator()) {
            worm.setTarget(summoner);
        }
        level.addFreshEntity(worm);
        worm.fightGoal.beginEmerge();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Rejects every damage source, so the rite cannot be killed before it arrives.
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

    static boolean isRite(Entity e) {
        return e instanceof QuakeRite;
    }
}
