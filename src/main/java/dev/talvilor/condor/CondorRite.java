/*
 * A temporary marker entity that plays a scripted sequence on the server and then summons a
 * condor. Each tick it emits smoke, draws a shadow ring that circles inward, and sends two cries.
 * At the arrival tick it spawns a condor 40 blocks away and 25 up, flying towards the rite and
 * aimed at the summoner, and then discards itself. It cannot be hurt and is never saved, so a rite
 * that is unloaded before arrival is lost. setSummoner must be called before arrival for the
 * condor to get a target.
 */
package dev.talvilor.condor;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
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
 * The summoning rite: a short run of particles and cries, after which a condor
 * flies in from 40 blocks away and the rite disappears.
 */
public class CondorRite extends Entity {
    /**
     * The tick count at which the condor is spawned and the rite is removed.
     */
    private static final int ARRIVAL_TICK = 120;

    /** The player who started the rite; the condor targets them on arrival. */
    private @Nullable UUID summoner;

    public CondorRite(EntityType<? extends CondorRite> type, Level level) {
        super(type, level);
        // No physics, so the marker neither falls nor collides.
        noPhysics = true;
    }

    void setSummoner(Player player) {
        summoner = player.getUUID();
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;

        int t = tickCount - 1;

        // Smoke low to the ground.
        if (t % 3 == 0)
            level.sendParticles(ParticleTypes.MYCELIUM, getX(), getY() + 0.4, getZ(), 3, 0.4, 0.3, 0.4, 0.02);
        if (t % 20 == 0)
            level.sendParticles(ParticleTypes.SMOKE, getX(), getY() + 0.2, getZ(), 4, 0.2, 0.1, 0.2, 0.01);

        // A shadow circling in towards the centre.
        if (t > 30) {
            // The radius shrinks by one block every 20 ticks, from 9 at t = 30 to 4.5 at t = 120.
            // The angle advances 0.08 radians per tick.
            double r = 9.0 - (t - 30) / 20.0;
            double a = t * 0.08;
            CondorFightGoal.shadowRing(level, new Vec3(getX() + Math.cos(a) * r, getY(), getZ() + Math.sin(a) * r), 1.4);
        }

        // Two cries from high above.
        if (t == 40 || t == 90)
            Condor.cry(level, getX(), getY() + 30, getZ(), 6.0f, t == 40 ? 0.5f : 0.65f);

        // The rite is discarded even when arrive returns early, so it always ends at this tick.
        if (t >= ARRIVAL_TICK) {
            arrive(level);
            discard();
        }
    }

    private void arrive(ServerLevel level) {
        CondorEntity condor = Condor.CONDOR.get().create(level, EntitySpawnReason.TRIGGERED);
        if (condor == null) return;

        // The lookup searches only this level, so a summoner who is offline or elsewhere gives
        // null and the condor has no target.
        Player summoner = this.summoner == null ? null : level.getPlayerByUUID(this.summoner);

        double a = random.nextDouble() * Math.PI * 2;
        double x = getX() + Math.cos(a) * 40;
        double z = getZ() + Math.sin(a) * 40;
        double y = getY() + 25;

        // Points the condor at the rite: atan2 gives the math angle of the direction in degrees,
        // and subtracting 90 turns it into a Minecraft yaw.
        float yaw = (float) (Mth.atan2(getZ() - z, getX() - x) * Mth.RAD_TO_DEG) - 90f;
        condor.snapTo(x, y, z, yaw, 0.0f);
        condor.yBodyRot = yaw;
        // The condor starts with a horizontal speed of 0.45 towards the rite.
        condor.setDeltaMovement(new Vec3(getX() - x, 0, getZ() - z).normalize().scale(0.45));
        // Marked persistent, so the summoned condor is not despawned like a natural mob.
        condor.setPersistenceRequired();
        // Creative and spectator summoners are not targeted.
        if (summoner != null && !summoner.isCreative() && !summoner.isSpectator())
            condor.setTarget(summoner);
        level.addFreshEntity(condor);

        Condor.cry(level, x, y, z, 8.0f, 0.7f);
        level.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.3, getZ(), 12, 0.3, 0.2, 0.3, 0.02);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Ignores all damage, so nothing can end the rite early.
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {}

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {}
}
