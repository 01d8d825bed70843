/*
 * Stand-in for Minecraft's thrown item projectile
 * (net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile): a
 * projectile shown as an item stack (its default item until one is set; synced, so clients show
 * it too). Each tick it hits what its move meets (onHit), then moves on by its motion, slowed by
 * drag (more in water) and pulled down by its gravity.
 */
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class ThrowableItemProjectile extends Projectile {

    private static final EntityDataAccessor<ItemStack> DATA_ITEM_STACK =
            SynchedEntityData.defineId(ThrowableItemProjectile.class, EntityDataSerializers.ITEM_STACK);

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    /** Thrown by the owner: starts at the owner's eyes, owned by it, showing the item. */
    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity owner, Level level,
                                      ItemStack item) {
        this(type, level);
        Vec3 eye = owner.getEyePosition();
        setPos(eye.x, eye.y, eye.z);
        setOwner(owner);
        setItem(item);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ITEM_STACK, ItemStack.EMPTY);
    }

    protected abstract Item getDefaultItem();

    /** One tick of flight: it keeps 99% of its motion in the air, 80% in water, and falls by its gravity. */
    @Override
    public void tick() {
        super.tick();
        fly(0.99, 0.8, getDefaultGravity());
    }

    /** Downward speed lost each tick of flight. */
    protected double getDefaultGravity() {
        return 0.03;
    }

    /** The shown stack: the one set, or one of the default item. */
    public ItemStack getItem() {
        ItemStack item = entityData.get(DATA_ITEM_STACK);
        return item.isEmpty() ? new ItemStack(getDefaultItem()) : item;
    }

    public void setItem(ItemStack item) {
        entityData.set(DATA_ITEM_STACK, item.copy());
    }
}
