/*
 * Stand-in for Minecraft's thrown ender pearl
 * (net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl): a thrown item
 * projectile showing an ender pearl. Where it hits, its living owner is teleported to it and the
 * pearl is used up.
 */
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class ThrownEnderpearl extends ThrowableItemProjectile {

    public ThrownEnderpearl(EntityType<? extends ThrownEnderpearl> type, Level level) {
        super(type, level);
    }

    public ThrownEnderpearl(Level level, LivingEntity owner, ItemStack item) {
        super(EntityTypes.ENDER_PEARL, owner, level, item);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.ENDER_PEARL;
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        if (!level().isClientSide() && !isRemoved()) {
            if (getOwner() instanceof LivingEntity owner && owner.isAlive() && owner.level() == level()) {
                owner.teleportTo(getX(), getY(), getZ());
                owner.resetFallDistance();
            }
            discard();
        }
    }
}
