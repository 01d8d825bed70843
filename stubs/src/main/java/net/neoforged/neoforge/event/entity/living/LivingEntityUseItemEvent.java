/*
 * Stand-in for NeoForge's item use events
 * (net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent): Finish is posted on the
 * game bus when a living entity finishes using (e.g. eating) an item.
 */
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public abstract class LivingEntityUseItemEvent extends LivingEvent {

    private final ItemStack item;

    protected LivingEntityUseItemEvent(LivingEntity entity, ItemStack item) {
        super(entity);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    public static class Finish extends LivingEntityUseItemEvent {

        public Finish(LivingEntity entity, ItemStack item) {
            super(entity, item);
        }
    }
}
