/*
 * Runs a fixed-length summoning effect on the server, driven entirely by its own tick count, then
 * spawns the Stiltmother where it stands and removes itself. Each tick, tick derives a phase t
 * from tickCount and uses it to place inward-spiralling web particles, periodic dust and sounds,
 * ground bursts late in the build-up, and a single burst of the ring at t = 70. Once t reaches
 * RISE_TICK, rise creates the boss, and the ritual discards itself in that same tick.
 */
package dev.talvilor.stiltmother;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The summoning ritual: a spiral of webbing that draws inward over a few seconds, then spawns the
 * Stiltmother in its place and removes itself.
 *
 * <p>It renders nothing of its own (the whole effect is particles and sounds), takes no damage and is
 * never saved.
 */
public class StiltmotherRitual extends Entity {

    /** Ticks of build-up before the boss rises. */
    private static final int RISE_TICK = 80;

    /** Radius of the ring the webbing starts on and the floor bursts along. */
    private static final double LEG_RING = 3.6D;

    public StiltmotherRitual(EntityType<? extends StiltmotherRitual> type, Level level) {
        super(type, level);
        // With physics off, the ritual does not collide with blocks; nothing in the shown code
        // moves it after it is spawned.
        noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        // All effects go out through ServerLevel.sendParticles and playSound, which reach the
        // clients, so the client-side copy does nothing.
        if (!(level() instanceof ServerLevel level)) {
            return;
        }

        int t = tickCount - 1;
        // The block half a block under the ritual's position is read once per tick and colours
        // both kinds of floor burst; when it is air, those bursts are skipped.
        BlockState ground = level.getBlockState(BlockPos.containing(getX(), getY() - 0.5D, getZ()));

        // Three strands of webbing spin around the ring, drawing inward as the rise approaches.
        for (int i = 0; i < 3; i++) {
            // The strands advance 0.3 radians per tick and stay 120 degrees apart.
            double angle = t * 0.3D + i * Math.PI * 2.0D / 3.0D;
            // The radius shrinks linearly to 0.4 at the rise: t = 0 gives 3.6 + 0.4 = 4.0, t = 40
            // gives 1.8 + 0.4 = 2.2, and t = 80 gives 0.4.
            double radius = LEG_RING * (1.0D - t / (double) RISE_TICK) + 0.4D;
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COBWEB.defaultBlockState()),
                    getX() + Math.cos(angle) * radius, getY() + 0.3D, getZ() + Math.sin(angle) * radius,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        // Every half second a puff of dust and a chitter that grows louder and lower.
        if (t % 10 == 0) {
            level.sendParticles(new DustParticleOptions(12589080, 1.0F),
                    getX(), getY() + 0.5D, getZ(), 6, 0.6D, 0.3D, 0.6D, 0);
            // Volume rises and pitch falls with t: t = 0 plays at 1.0/1.5, t = 40 at 2.0/1.25, and
            // t = 80, the rise tick itself, at 3.0/1.0.
            level.playSound(null, getX(), getY(), getZ(), Stiltmother.CHITTER.get(), SoundSource.HOSTILE,
                    1.0F + t / 40.0F, 1.5F - t / 160.0F);
        }
        // Fires at t = 45, 50, ..., 80, which is eight scattered floor bursts across the second
        // half of the build-up.
        if (t > 40 && t % 5 == 0 && !ground.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    getX(), getY() + 0.05D, getZ(), 10, 2.0D, 0.0D, 2.0D, 0.1D);
        }

        // Ten ticks before the rise, the floor bursts at eight points around the ring.
        if (t == 70) {
            for (int i = 0; i < 8; i++) {
                // The pi/8 offset puts the eight points at 22.5, 67.5, 112.5 degrees and so on,
                // rather than on the axes.
                double angle = Math.PI * 2.0D * i / 8.0D + Math.PI / 8.0D;
                double x = getX() + Math.cos(angle) * LEG_RING;
                double z = getZ() + Math.sin(angle) * LEG_RING;
                if (!ground.isAir()) {
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                            x, getY() + 0.1D, z, 20, 0.3D, 0.6D, 0.3D, 0.2D);
                }
            }
            // The stab sound plays even when the ground is air and no particles were sent.
            level.playSound(null, getX(), getY(), getZ(), Stiltmother.STAB.get(), SoundSource.HOSTILE, 3.0F, 0.6F);
        }

        // Discarding right after rise keeps the boss from spawning a second time on a later tick.
        // The ritual is removed even when rise returns without spawning anything.
        if (t >= RISE_TICK) {
            rise(level);
            discard();
        }
    }

    /** Spawns the Stiltmother at the ritual's position. */
    private void rise(ServerLevel level) {
        // When create returns null, no boss appears, and tick still discards the ritual.
        StiltmotherEntity boss = Stiltmother.STILTMOTHER.get().create(level, EntitySpawnReason.TRIGGERED);
        if (boss == null) {
            return;
        }

        // Face the nearest player within 48 blocks, or a random direction if there is none.
        Player nearest = level.getNearestPlayer(this, 48.0D);
        // atan2 of the offset to the player, converted to degrees, minus 90 gives the yaw that
        // faces that player. For example, a player straight along +z gives atan2(1, 0) = 90
        // degrees, and 90 - 90 = 0.
        float yaw = nearest == null
                ? random.nextFloat() * 360.0F
                : (float) (Mth.atan2(nearest.getZ() - getZ(), nearest.getX() - getX()) * 57.2957763671875D) - 90.0F;
        boss.snapTo(getX(), getY(), getZ(), yaw, 0.0F);
        // Body and head are set as well as the entity yaw, so the boss faces the chosen way on its
        // first tick instead of turning into it.
        boss.yBodyRot = yaw;
        boss.yHeadRot = yaw;

        // The boss must never despawn.
        boss.setPersistenceRequired();
        // The boss is added only after position, rotation and persistence are set, so it enters
        // the world already configured.
        level.addFreshEntity(boss);

        level.playSound(null, getX(), getY(), getZ(), Stiltmother.SHRIEK.get(), SoundSource.HOSTILE, 5.0F, 0.7F);
        level.sendParticles(new DustParticleOptions(12589080, 2.0F),
                getX(), getY() + 4.0D, getZ(), 30, 1.2D, 0.6D, 1.2D, 0);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Returning false ignores every hit, so the ritual can't be cut short by damage.
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Because it is never saved, a ritual in an unloaded chunk is lost, and no boss rises from
        // it.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
