/*
 * Stand-in for Minecraft's arrow (net.minecraft.world.entity.projectile.arrow.Arrow): the plain
 * arrow, of type EntityTypes.ARROW.
 */
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

/**
 * A plain arrow; unlike Minecraft's, this stub applies no potion effects from its item on a hit.
 */
public class Arrow extends AbstractArrow {

    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    public Arrow(Level level, double x, double y, double z, ItemStack pickupItem, @Nullable ItemStack firedFromWeapon) {
        super(EntityTypes.ARROW, x, y, z, level, pickupItem, firedFromWeapon);
    }

    public Arrow(Level level, LivingEntity owner, ItemStack pickupItem, @Nullable ItemStack firedFromWeapon) {
        super(EntityTypes.ARROW, owner, level, pickupItem, firedFromWeapon);
    }
}
