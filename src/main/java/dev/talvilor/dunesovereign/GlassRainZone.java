/*
 * Runs a server-only timed telegraph: for the first WARN_TICKS it draws a rotating ring of
 * particles and plays charge cues, then every third tick until TOTAL_TICKS it drops two GlassShard
 * rain drops onto the disc before discarding itself. spawn must set owner, radius, damage and side
 * before the zone enters the world. The owner is held as a UUID and looked up again for each
 * volley, so shards are ownerless if the caster is gone. canTarget applies the same side rules as
 * the shards' own filter.
 */
package dev.talvilor.dunesovereign;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Shard Storm's ground telegraph: a warning ring that then rains down
 * glass shards over its disc. The zone itself deals no damage and is never
 * saved — the shards carry all the gameplay.
 */
public class GlassRainZone extends Entity {
    /** Ground glow before the first shard falls. */
    static final int WARN_TICKS = 26;
    /**
     * Volleys fall at t = 26, 29, … 59, which is 12 volleys and 24 shards in all.
     */
    static final int RAIN_TICKS = 34; // shards keep falling for this long
    /**
     * Adds up to 60, and tick discards the zone once t reaches it, so tick 59 is the last active
     * one.
     */
    static final int TOTAL_TICKS = WARN_TICKS + RAIN_TICKS;

    private static final DustParticleOptions AMBER_DUST = new DustParticleOptions(0xF5A623, 1.5F);

    /**
     * Null marks an ownerless cast; owner() turns it back into an entity for each volley.
     */
    private @Nullable UUID ownerUuid;
    /**
     * Defaults only matter for zones not built through spawn; nothing is read back from saves.
     */
    private float radius = 3.8F;
    private float damage = 9.0F;
    /** True when cast on the players' side: players and the owner's pets are spared. */
    private boolean friendly;

    public GlassRainZone(EntityType<? extends GlassRainZone> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /**
     * All fields are set before addFreshEntity, so the first tick already sees the caller's
     * values.
     */
    static GlassRainZone spawn(ServerLevel level, @Nullable LivingEntity owner, Vec3 center, float radius, float damage, boolean friendly) {
        GlassRainZone zone = new GlassRainZone(DuneSovereign.GLASS_RAIN_ZONE.get(), level);
        zone.snapTo(center.x, center.y, center.z, 0.0F, 0.0F);
        zone.ownerUuid = owner != null ? owner.getUUID() : null;
        zone.radius = radius;
        zone.damage = damage;
        zone.friendly = friendly;
        level.addFreshEntity(zone);
        return zone;
    }

    /** Whether this zone was cast by the given boss. */
    boolean belongsTo(DuneSovereignEntity boss) {
        // Always false for ownerless zones.
        return ownerUuid != null && ownerUuid.equals(boss.getUUID());
    }

    private @Nullable LivingEntity owner(ServerLevel level) {
        if (ownerUuid == null) return null;
        // Null if the caster is not loaded in this level, or if the entity found is not a
        // LivingEntity.
        Entity e = level.getEntity(ownerUuid);
        return e instanceof LivingEntity l ? l : null;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;

        int t = tickCount;
        // Checked before any effects, so no ring or volley appears on the tick the zone is
        // removed.
        if (t >= TOTAL_TICKS) {
            discard();
            return;
        }

        // persistent amber ring on the ground — dense while charging, sparse while raining
        int pts = t <= WARN_TICKS ? 18 : 10;
        for (int i = 0; i < pts; i++) {
            // Points are spaced evenly and the whole ring turns 0.08 rad per tick; at t = 10 every
            // point is shifted by 0.8 rad.
            double ang = (Math.PI * 2 * i) / pts + t * 0.08;
            double px = getX() + Math.cos(ang) * radius;
            double pz = getZ() + Math.sin(ang) * radius;
            level.sendParticles(AMBER_DUST, px, getY() + 0.12, pz, 1, 0.04, 0.04, 0.04, 0.0);
            // Adds a flame to every third point: 6 of 18 while warning, 4 of 10 while raining.
            if (i % 3 == 0) {
                level.sendParticles(ParticleTypes.FLAME, px, getY() + 0.08, pz, 1, 0.02, 0.02, 0.02, 0.01);
            }
        }

        SoundSource src = friendly ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        if (t == 1) {
            level.playSound(null, getX(), getY(), getZ(), DuneSovereign.GLASS_CHARGE.get(), src, 1.5F, 1.0F);
        } else if (t == 14) {
            level.playSound(null, getX(), getY(), getZ(), DuneSovereign.GLASS_CHARGE.get(), src, 1.1F, 1.22F);
        } else if (t == WARN_TICKS || t == WARN_TICKS + 15) {
            level.playSound(null, getX(), getY() + 4.0, getZ(), DuneSovereign.SHARD_FIRE.get(), src, 1.5F,
                    t == WARN_TICKS ? 1.15F : 1.25F);
        }

        if (t >= WARN_TICKS && (t - WARN_TICKS) % 3 == 0) {
            LivingEntity owner = owner(level);
            // Box-shaped, so bodies in the corners beyond the radius count as inside; it also
            // spans 1 below to 6 above the zone.
            AABB area = new AABB(getX() - radius, getY() - 1.0, getZ() - radius,
                    getX() + radius, getY() + 6.0, getZ() + radius);
            List<LivingEntity> inside = level.getEntitiesOfClass(LivingEntity.class, area, e -> canTarget(owner, e));
            for (int k = 0; k < 2; k++) {
                double ox;
                double oz;
                // Only the first shard of a volley aims at someone; with nobody inside, both
                // shards use the uniform spread.
                if (!inside.isEmpty() && k == 0) {
                    // first shard leans slightly toward a trapped target…
                    LivingEntity pick = inside.get(random.nextInt(inside.size()));
                    // Lands within ±0.7 blocks of the chosen body on each axis.
                    ox = pick.getX() + (random.nextDouble() - 0.5) * 1.4;
                    oz = pick.getZ() + (random.nextDouble() - 0.5) * 1.4;
                } else {
                    // …the rest rain uniformly over the whole disc
                    double ang = random.nextDouble() * Math.PI * 2;
                    // The square root spreads hits evenly by area; without it they would bunch at
                    // the centre. A roll of 0.25 gives r = 0.5 × radius.
                    double r = Math.sqrt(random.nextDouble()) * radius;
                    ox = getX() + Math.cos(ang) * r;
                    oz = getZ() + Math.sin(ang) * r;
                }
                // Starts 9.5 blocks up and falls 0.95 per tick with no pierce and no droop, so it
                // reaches ground level in about 10 ticks.
                GlassShard.spawn(level, owner, new Vec3(ox, getY() + 9.5, oz), new Vec3(0.0, -0.95, 0.0), damage, 0, friendly, true);
            }
        }
    }

    /**
     * On the friendly side every player and the owner's own pets are skipped. On the hostile side
     * any DuneSovereignEntity and creative or spectator players are skipped, but the owner's pets
     * are not.
     */
    private boolean canTarget(@Nullable LivingEntity owner, LivingEntity e) {
        if (!e.isAlive() || e == owner) return false;
        if (friendly) {
            if (e instanceof Player) return false;
            if (owner != null && e instanceof OwnableEntity pet && pet.getOwner() == owner) return false;
            return true;
        }
        if (e instanceof DuneSovereignEntity) return false;
        if (e instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        return true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
