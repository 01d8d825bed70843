/*
 * Runs the summon as an entity whose whole timeline is its tick count, acting only on the server.
 * Each tick it draws particles as a function of t. It plays rumbles at ticks 20, 75 and 115, and
 * raises one tentacle at ARM_TICK. At ARRIVAL_TICK it spawns the boss and discards itself. `setup`
 * has to be called before the rite first ticks, because `arrive` reads the summoner and depth it
 * records.
 */
package dev.talvilor.kraken;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Fathom Kraken's summon as a short setpiece: a narrowing ring of bubble columns, surface
 * splashes, rumbles from below, a single tentacle breaking through, and finally the boss rising
 * from the depths with a roar.
 */
public class KrakenRite extends Entity {

    private static final int ARM_TICK = 130;        // first tentacle crashes up
    private static final int ARRIVAL_TICK = 170;    // the boss comes up

    /**
     * May stay null. When it is null, or that player is not in this level, the boss spawns without
     * a target.
     */
    private @Nullable UUID summoner;
    /**
     * Used as 16 if `setup` is never called.
     */
    private int depth = 16;

    public KrakenRite(EntityType<? extends KrakenRite> type, Level level) {
        super(type, level);
        // The rite does not collide with the world.
        noPhysics = true;
    }

    void setup(Player player, int depth) {
        summoner = player.getUUID();
        this.depth = depth;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // Every timed step below compares against t, not `tickCount` directly.
        int t = tickCount - 1;
        // Three bubble columns circling on a ring that shrinks over time.
        double ring = Math.max(1.5, 9 - t / 18.0);
        for (int i = 0; i < 3; i++) {
            // Each column advances 0.11 radians per tick, and the three sit 120 degrees apart on
            // the ring. At t=0 the ring is 9 blocks wide; at t=54 it is 6, and from t=135 on it
            // holds at the 1.5 floor.
            double a = t * 0.11 + i * Math.PI * 2 / 3;
            double x = getX() + Math.cos(a) * ring, z = getZ() + Math.sin(a) * ring;
            // Bubbles start 2 to 8 blocks below the rite, below the surface.
            level.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP,
                    x, getY() - 2 - random.nextDouble() * 6, z, 2, 0.2, 0.5, 0.2, 0.1);
        }
        if (t > 50) {   // surface splashes rippling outward
            for (int i = 0; i < 4; i++) {
                double a = t * 0.2 + i * Math.PI / 2;
                // The splash radius sweeps from 2 out to 6.75 blocks (t%20 = 19 gives 2 + 4.75)
                // and snaps back every 20 ticks, which is what makes the ripple.
                double r = 2 + (t % 20) / 4.0;
                level.sendParticles(ParticleTypes.SPLASH,
                        getX() + Math.cos(a) * r, getY() + 0.2, getZ() + Math.sin(a) * r,
                        3, 0.1, 0.0, 0.1, 0.1);
                level.sendParticles(ParticleTypes.BUBBLE_POP,
                        getX() + Math.cos(a) * r, getY() + 0.1, getZ() + Math.sin(a) * r,
                        1, 0.1, 0.0, 0.1, 0.0);
            }
        }
        if (t == 20 || t == 75 || t == 115) {
            // Rumbles come from 8 blocks below, and each one is deeper: pitch 0.6, then 0.55, then
            // 0.5.
            level.playSound(null, getX(), getY() - 8, getZ(), Kraken.RUMBLE.get(),
                    SoundSource.HOSTILE, 5f, t == 20 ? 0.6f : t == 75 ? 0.55f : 0.5f);
        }
        if (t == ARM_TICK) {
            // One tentacle emerges on the ring ahead of the main body.
            double a = random.nextDouble() * Math.PI * 2;
            Vec3 at = new Vec3(getX() + Math.cos(a) * 5, getY() - 0.1, getZ() + Math.sin(a) * 5);
            // The tentacle comes up 5 blocks from the center at a random angle, just under the
            // rite's height.
            KrakenTentacle.spawn(level, null, at, position(), 0, true);
        }
        // The check is `>=` rather than `==`, and `discard` follows right after, so `arrive` runs
        // at most once.
        if (t >= ARRIVAL_TICK) {
            arrive(level);
            discard();
        }
    }

    private void arrive(ServerLevel level) {
        KrakenEntity boss = Kraken.KRAKEN.get().create(level, EntitySpawnReason.TRIGGERED);
        // If creation fails, nothing spawns, yet the rite is still discarded by the caller.
        if (boss == null) {
            return;
        }
        Player summoner = this.summoner == null ? null : level.getPlayerByUUID(this.summoner);
        // The spawn depth below the rite is clamped to between 6 and 16. For example, depth 16
        // gives 12, depth 8 gives 6 and depth 30 gives 16.
        double y = getY() - Math.max(6, Math.min(depth - 4, 16));
        // Move up from the spawn depth until in water, at most to 3 blocks below the rite.
        BlockPos.MutableBlockPos p = BlockPos.containing(getX(), y, getZ()).mutable();
        // The loop climbs one block at a time and stops at the first water block or at the 3-below
        // limit, so the boss can spawn there even in dry ground.
        while (p.getY() < getY() - 3 && !level.getFluidState(p).is(FluidTags.WATER)) {
            p.move(0, 1, 0);
        }
        float yaw = random.nextFloat() * 360;
        boss.snapTo(getX(), p.getY(), getZ(), yaw, -50);    // rising: nose up
        boss.yBodyRot = yaw;
        // A boss marked as needing persistence never despawns on its own, even when no player is
        // near.
        boss.setPersistenceRequired();
        // Only players in survival or adventure mode become the target; creative and spectator
        // summoners are ignored.
        if (summoner != null && !summoner.isCreative() && !summoner.isSpectator()) {
            boss.setTarget(summoner);
        }
        // Rising is set before the boss joins the level, so its first tick already sees it.
        boss.setRising();
        level.addFreshEntity(boss);
        // The roar comes from the rite's own position at volume 6, with a low pitch between 0.55
        // and 0.6.
        Kraken.roar(level, getX(), getY(), getZ(), 6f, Mth.nextFloat(random, 0.55f, 0.6f));
        level.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, getX(), p.getY() + 1.5, getZ(),
                60, 1.5, 1.5, 1.5, 0.3);
        level.sendParticles(Kraken.INK.get(), getX(), p.getY() + 1.5, getZ(),
                30, 2, 1, 2, 0.02);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // The rite ignores all damage, so it cannot be destroyed mid-summon.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    public boolean shouldBeSaved() {
        return false;   // a rite does not survive a restart
    }
}
