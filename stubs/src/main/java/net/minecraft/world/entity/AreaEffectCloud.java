/*
 * Stand-in for Minecraft's lingering effect cloud (net.minecraft.world.entity.AreaEffectCloud): a
 * cloud that keeps its radius, timings, owner, particle and the effects it carries. Each server
 * tick its radius changes by its rate; it is gone once it has lasted its duration (counted from its
 * start) or its radius is spent. From the end of its wait it gives its effects to each living
 * entity within its radius (0.5 high) once every 20 ticks, its radius changing by radiusOnUse each
 * time. Its radius and particle are synced, and its client copy shows its particle over its area.
 */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import org.jspecify.annotations.Nullable;

public class AreaEffectCloud extends Entity {

    private static final EntityDataAccessor<Float> DATA_RADIUS = SynchedEntityData.defineId(AreaEffectCloud.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<ParticleOptions> DATA_PARTICLE = SynchedEntityData.defineId(AreaEffectCloud.class, EntityDataSerializers.PARTICLE);
    /** Ticks before an entity in the cloud is given its effects again. */
    private static final int REAPPLY_DELAY = 20;
    /** The cloud's height above its position. */
    private static final double HEIGHT = 0.5;

    private final List<MobEffectInstance> effects = new ArrayList<>();
    /** Each entity given the effects, with the tick it may have them again. */
    private final Map<Entity, Integer> affected = new HashMap<>();
    private float radiusOnUse;
    private float radiusPerTick;
    private int waitTime;
    private int duration;
    private @Nullable LivingEntity owner;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
    }

    public AreaEffectCloud(Level level, double x, double y, double z) {
        this(EntityTypes.AREA_EFFECT_CLOUD, level);
        setPos(x, y, z);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_RADIUS, 3.0F);
        // Until set, white effect particles.
        builder.define(DATA_PARTICLE, ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT, 0xFFFFFFFF));
    }

    public float getRadius() {
        return entityData.get(DATA_RADIUS);
    }

    public void setRadius(float radius) {
        entityData.set(DATA_RADIUS, radius);
    }

    /** Change of radius each time the cloud applies its effects to an entity. */
    public void setRadiusOnUse(float radiusOnUse) {
        this.radiusOnUse = radiusOnUse;
    }

    /** Change of radius each tick. */
    public void setRadiusPerTick(float radiusPerTick) {
        this.radiusPerTick = radiusPerTick;
    }

    /** Ticks before the cloud starts to apply its effects. */
    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    /** Ticks the cloud lasts. */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setOwner(@Nullable LivingEntity owner) {
        this.owner = owner;
    }

    public void setCustomParticle(ParticleOptions particle) {
        entityData.set(DATA_PARTICLE, particle);
    }

    public void addEffect(MobEffectInstance effect) {
        effects.add(effect);
    }

    @Override
    public void tick() {
        super.tick();
        float radius = getRadius();
        if (!(level() instanceof ServerLevel level)) {
            // On the client, a particle for each block of radius, at random points of its disc.
            for (int i = 0; i < Math.ceil(radius); i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double distance = Math.sqrt(random.nextDouble()) * radius;
                level().addParticle(entityData.get(DATA_PARTICLE), getX() + Math.cos(angle) * distance, getY(),
                        getZ() + Math.sin(angle) * distance, 0, 0.02, 0);
            }
            return;
        }
        radius += radiusPerTick;
        if (tickCount >= duration || radius <= 0) {
            discard();
            return;
        }
        setRadius(radius);
        if (tickCount < waitTime) return;
        double r = radius;
        AABB area = new AABB(getX() - r, getY(), getZ() - r, getX() + r, getY() + HEIGHT, getZ() + r);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, area, LivingEntity::isAlive)) {
            double dx = entity.getX() - getX();
            double dz = entity.getZ() - getZ();
            if (dx * dx + dz * dz > r * r || affected.getOrDefault(entity, 0) > tickCount) continue;
            affected.put(entity, tickCount + REAPPLY_DELAY);
            for (MobEffectInstance effect : effects) entity.addEffect(effect.copy(), owner);
            r += radiusOnUse;
            setRadius((float) r);
            if (r <= 0) {
                discard();
                return;
            }
        }
    }

    /** A cloud cannot be hurt. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }
}
