/*
 * Runs a fixed, server-side countdown that ends by spawning the boss. Each server tick, tick()
 * plays any toll due, draws one point of a shrinking flame spiral and, late in the countdown,
 * rattles bones. When the countdown ends it calls rise() and then discards itself. The progress is
 * kept only in tickCount. Because nothing is saved, a ritual that is unloaded before it ends never
 * rises.
 */
package dev.talvilor.bellwether;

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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A short-lived ritual entity. For a few seconds it tolls three notes,
 * wreathes the circle in soul fire and rattles bones, then turns the bone
 * blocks beneath it into soul soil and raises the boss. It is not saved and
 * discards itself after the rise.
 */
public class BellwetherRitual extends Entity {

    /** Ticks at which the three great tolls peal. */
    private static final int[] TOLLS = {0, 25, 50};
    /** Tick at which the Bellwether rises. */
    private static final int RISE_TICK = 75;

    public BellwetherRitual(EntityType<? extends BellwetherRitual> type, Level level) {
        super(type, level);
        // Nothing collides with or pushes the ritual, so it stays fixed over the circle for the
        // whole countdown.
        this.noPhysics = true;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        // Shifting by one puts the first toll on the very first server tick. The other timings are
        // then exact: tolls at t 0, 25 and 50, and the rise at 75.
        int t = this.tickCount - 1; // first server tick is tickCount == 1

        for (int i = 0; i < TOLLS.length; i++) {
            if (t == TOLLS[i]) {
                // Each later toll is louder and lower. Volume runs 4, 5 and 6, and pitch runs 0.7,
                // 0.62 and 0.54.
                level.playSound(null, getX(), getY(), getZ(), Bellwether.TOLL.get(),
                        SoundSource.HOSTILE, 4.0f + i, 0.7f - i * 0.08f);
                // The soul burst grows with each toll: 12, 22 and then 32 particles.
                level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 0.2, getZ(),
                        12 + i * 10, 1.0, 0.1, 1.0, 0.04);
            }
        }

        // Ember spiral tightening toward the rise.
        double a = t * 0.35;
        // The angle advances 0.35 rad per tick while the radius shrinks linearly. At t 0 it is
        // 1.4, and at t 75 it is 0.6. The height climbs 0.08 per tick and resets every 20 ticks.
        double r = 1.4 - (t / (double) RISE_TICK) * 0.8;
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                getX() + Math.cos(a) * r, getY() + 0.1 + (t % 20) * 0.08, getZ() + Math.sin(a) * r,
                1, 0, 0, 0, 0);

        // Bones jolt every fourth tick in the later part of the ritual.
        if (t > 30 && t % 4 == 0) {
            // This fires at t 32, 36 and so on up to 72, eleven rattles in all.
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BONE_BLOCK.defaultBlockState()),
                    getX(), getY() + 0.05, getZ(), 8, 1.0, 0.0, 1.0, 0.1);
            level.playSound(null, getX(), getY(), getZ(), Bellwether.RATTLE.get(),
                    SoundSource.HOSTILE, 0.8f, 0.6f + random.nextFloat() * 0.3f);
        }

        // The check uses >= rather than ==, so the rise still happens if the exact tick is passed.
        // The discard is unconditional, so the ritual ends even when the boss fails to spawn.
        if (t >= RISE_TICK) {
            rise(level);
            discard();
        }
    }

    /** Turns the bone blocks beneath into soul soil and raises the boss. */
    private void rise(ServerLevel level) {
        // The floor is the block just under the entity's feet. Only the 3x3 ring of bone blocks
        // around it is converted, and other blocks are left untouched.
        BlockPos floor = BlockPos.containing(getX(), getY() - 0.5, getZ());
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos p = floor.offset(dx, 0, dz);
                if (level.getBlockState(p).is(Blocks.BONE_BLOCK)) {
                    level.setBlockAndUpdate(p, Blocks.SOUL_SOIL.defaultBlockState());
                }
            }
        }

        BellwetherEntity boss = Bellwether.BELLWETHER.get().create(level, EntitySpawnReason.TRIGGERED);
        // If creation fails, no boss is spawned and no reveal effects play. The caller still
        // discards the ritual.
        if (boss == null) return;

        Player nearest = level.getNearestPlayer(this, 48.0);
        // Face the nearest player, or a random direction if there is none.
        float yaw = nearest == null
                ? random.nextFloat() * 360.0f
                : (float) (Mth.atan2(nearest.getZ() - getZ(), nearest.getX() - getX()) * 57.2957763671875) - 90.0f;
        boss.snapTo(getX(), getY(), getZ(), yaw, 0.0f);
        // Body and head are set to the same yaw so the boss does not visibly turn on its first
        // tick.
        boss.yBodyRot = yaw;
        boss.yHeadRot = yaw;
        // The boss is marked persistent so it is not removed by natural despawning.
        boss.setPersistenceRequired();
        level.addFreshEntity(boss);

        // The shattering reveal.
        level.sendParticles(Bellwether.BONE_SPLINTER.get(), getX(), getY() + 1.0, getZ(),
                60, 1.2, 0.8, 1.2, 0.3);
        level.sendParticles(ParticleTypes.SCULK_SOUL, getX(), getY() + 1.5, getZ(),
                30, 1.0, 1.0, 1.0, 0.05);
        level.playSound(null, getX(), getY(), getZ(), Bellwether.CHARGE.get(),
                SoundSource.HOSTILE, 4.0f, 0.5f);
        // The boss is added to the level before its own toll and shockwave are triggered.
        boss.playToll(1.2f);

        // Opening shockwave around the risen boss.
        boss.spawnShockwave(level, 8.0, 0.0f, true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Returning false means every hit is ignored, so the countdown cannot be cut short by
        // damage.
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
