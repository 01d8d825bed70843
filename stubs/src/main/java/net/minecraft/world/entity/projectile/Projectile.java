/*
 * Stand-in for Minecraft's projectile (net.minecraft.world.entity.projectile.Projectile): an entity
 * with an owner that is launched with shoot and reacts to hits through onHit. Projectiles that fly
 * by themselves (arrows, thrown items) fly a tick at a time with fly: they hit what their next
 * move meets (hitAlongMotion: the first block with a collision shape, or a nearer entity they may
 * hit), then move on, slowed by drag and pulled down by gravity.
 */
package net.minecraft.world.entity.projectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;
import org.jspecify.annotations.Nullable;

public abstract class Projectile extends Entity {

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

    /** Called when the projectile hits something; entity hits go on to onHitEntity, block hits to onHitBlock. */
    protected void onHit(HitResult hit) {
        if (hit instanceof EntityHitResult entityHit) {
            onHitEntity(entityHit);
        } else if (hit instanceof BlockHitResult blockHit) {
            onHitBlock(blockHit);
        }
    }

    protected void onHitEntity(EntityHitResult hit) {
    }

    protected void onHitBlock(BlockHitResult hit) {
    }

    /**
     * Whether the projectile may hit the entity: one still alive that can be aimed at, not a
     * spectator, not its owner, and not one of its owner's parts.
     */
    protected boolean canHitEntity(Entity target) {
        return target.isAlive() && target.isPickable() && !target.isSpectator() && target != owner
                && !(owner != null && target instanceof PartEntity<?> part && part.getParent() == owner);
    }

    /**
     * What this tick's move (the motion) meets first: the nearest entity it may hit whose box the
     * path crosses, if that comes before the first block with a collision shape; else the block;
     * else a miss at the end of the move.
     */
    protected HitResult hitAlongMotion() {
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        BlockHitResult block = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 end = block.getType() == HitResult.Type.MISS ? to : block.getLocation();
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(this, from, end,
                getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0), this::canHitEntity, Double.MAX_VALUE);
        return entity != null ? entity : block;
    }

    /**
     * One tick of flight: what the move meets is hit first (onHit); then, unless the hit removed the
     * projectile or holds it fast (isHeld), it moves on by its motion, which keeps the drag's share
     * (waterDrag's in water) and loses the gravity.
     */
    protected void fly(double drag, double waterDrag, double gravity) {
        HitResult hit = hitAlongMotion();
        if (hit.getType() != HitResult.Type.MISS) {
            onHit(hit);
        }
        if (isRemoved() || isHeld()) {
            return;
        }
        Vec3 v = getDeltaMovement();
        setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
        double kept = isInWater() ? waterDrag : drag;
        setDeltaMovement(v.x * kept, v.y * kept - gravity, v.z * kept);
    }

    /** Whether something holds the projectile fast where it is, so it does not fly on; nothing does by default. */
    protected boolean isHeld() {
        return false;
    }

    /** Projectiles cannot be hurt. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }
}
