/*
 * Stand-in for Minecraft's bow (net.minecraft.world.item.BowItem): an item drawn until let go.
 */
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

public class BowItem extends Item {

    /** A bow stays drawn until let go. */
    private static final int DRAW_TICKS = 72000;

    public BowItem(Properties properties) {
        super(properties);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return DRAW_TICKS;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.BOW;
    }
}
