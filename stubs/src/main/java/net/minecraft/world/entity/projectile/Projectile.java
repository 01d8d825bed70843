/*
 * Stand-in for Minecraft's projectile (net.minecraft.world.entity.projectile.Projectile): an entity
 * with an owner that is launched with shoot and reacts to hits through onHit. Its flight and hit
 * detection come with the world's movement rules.
 */
package net.minecraft.world.entity.projectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public abstract class Projectile extends Entity {

    /** Marks the projectile's changed motion to be sent to clients; the stand-in only keeps the flag. */
    public boolean needsSync;
    private @Nullable Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(@Nullable Entity owner) {
        this.owner = owner;
    }

    public @Nullable Entity getOwner() {
        return owner;
    }

    /**
     * Launches along (x, y, z) at the given speed in blocks per tick; inaccuracy adds a random
     * spread of about inaccuracy / 100 to the unit direction. Faces the projectile along its motion.
     */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 direction = new Vec3(x, y, z).normalize();
        if (inaccuracy != 0.0F) {
            double spread = 0.01 * inaccuracy;
            direction = direction.add(random.nextGaussian() * spread, random.nextGaussian() * spread,
                    random.nextGaussian() * spread);
        }
        Vec3 motion = direction.scale(velocity);
        setDeltaMovement(motion);
        setYRot((float) (Mth.atan2(-motion.x, motion.z) * Mth.RAD_TO_DEG));
        setXRot((float) (-Mth.atan2(motion.y, motion.horizontalDistance()) * Mth.RAD_TO_DEG));
    }

    /** Called when the projectile hits something; entity hits go on to onHitEntity. */
    protected void onHit(HitResult hit) {
        if (hit instanceof EntityHitResult entityHit) {
            onHitEntity(entityHit);
        }
    }

    protected void onHitEntity(EntityHitResult hit) {
    }

    /** Whether the projectile may hit the entity: one still alive, not a spectator and not its owner. */
    protected boolean canHitEntity(Entity target) {
        return target.isAlive() && !target.isSpectator() && target != owner;
    }

    /** Projectiles cannot be hurt. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }
}
