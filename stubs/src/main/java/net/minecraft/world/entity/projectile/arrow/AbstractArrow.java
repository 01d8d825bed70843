/*
 * Stand-in for Minecraft's arrow base (net.minecraft.world.entity.projectile.arrow.AbstractArrow):
 * a projectile with a base damage, a critical flag and a pickup rule (which nothing reads: the
 * stand-in has no item pickup, so the stack it would give back and the weapon it was fired from
 * are not kept either). It flies by its motion (drag, gravity); an entity
 * it meets takes its speed times its base damage (a critical arrow a little more) as arrow damage
 * from its owner, and the arrow is gone, or it bounces off one that takes no harm; a block it
 * meets holds it fast until it has lain a minute.
 */
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public abstract class AbstractArrow extends Projectile {

    /** Ticks an arrow stays stuck in a block before it is gone. */
    private static final int STUCK_LIFE = 1200;
    private static final double GRAVITY = 0.05;

    public Pickup pickup = Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    private boolean critArrow;
    private boolean inGround;
    private int stuckTicks;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level,
                            ItemStack pickupItem, @Nullable ItemStack firedFromWeapon) {
        this(type, level);
        setPos(x, y, z);
    }

    /** Fired by the owner: starts at the owner's eyes, owned by it. */
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level,
                            ItemStack pickupItem, @Nullable ItemStack firedFromWeapon) {
        this(type, owner.getEyePosition().x, owner.getEyePosition().y, owner.getEyePosition().z, level,
                pickupItem, firedFromWeapon);
        setOwner(owner);
    }

    @Override
    public void tick() {
        super.tick();
        if (inGround) {
            if (++stuckTicks >= STUCK_LIFE) discard();
            return;
        }
        // It keeps 99% of its motion in the air, 60% in water.
        fly(0.99, 0.6, GRAVITY);
    }

    /** An arrow that struck a block stays in it. */
    @Override
    protected boolean isHeld() {
        return inGround;
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        if (!(level() instanceof ServerLevel level)) return;
        Entity target = hit.getEntity();
        Vec3 v = getDeltaMovement();
        int damage = (int) Math.ceil(Math.max(0.0, v.length() * baseDamage));
        if (critArrow) damage += random.nextInt(damage / 2 + 2);
        Entity owner = getOwner();
        if (target.hurtServer(level, damageSources().arrow(this, owner == null ? this : owner), damage)) {
            discard();
        } else if (!isRemoved()) {
            setDeltaMovement(v.scale(-0.1));
            setYRot(getYRot() + 180.0F);
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        Vec3 at = hit.getLocation();
        setPos(at.x, at.y, at.z);
        setDeltaMovement(Vec3.ZERO);
        this.inGround = true;
    }

    public void setBaseDamage(double baseDamage) {
        this.baseDamage = baseDamage;
    }

    public void setCritArrow(boolean critArrow) {
        this.critArrow = critArrow;
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }
}
