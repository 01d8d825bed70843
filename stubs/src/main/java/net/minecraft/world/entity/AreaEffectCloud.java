/*
 * Stand-in for Minecraft's lingering effect cloud (net.minecraft.world.entity.AreaEffectCloud): a
 * cloud that keeps its radius, timings, owner, particle and the effects it carries. Applying them
 * to entities inside comes with the world's ticking rules.
 */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public class AreaEffectCloud extends Entity {

    private final List<MobEffectInstance> effects = new ArrayList<>();
    private float radius = 3.0F;
    private float radiusOnUse;
    private float radiusPerTick;
    private int waitTime;
    private int duration;
    private @Nullable LivingEntity owner;
    private @Nullable ParticleOptions customParticle;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
    }

    public AreaEffectCloud(Level level, double x, double y, double z) {
        this(EntityTypes.AREA_EFFECT_CLOUD, level);
        setPos(x, y, z);
    }

    public void setRadius(float radius) {
        this.radius = radius;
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
        this.customParticle = particle;
    }

    public void addEffect(MobEffectInstance effect) {
        effects.add(effect);
    }

    /** A cloud cannot be hurt. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }
}
