/*
 * Stand-in for Minecraft's item particle options (net.minecraft.core.particles.ItemParticleOption):
 * a particle drawn from an item stack.
 */
package net.minecraft.core.particles;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStackTemplate;

public class ItemParticleOption implements ParticleOptions {

    private final ParticleType<ItemParticleOption> type;
    private final ItemStackTemplate stack;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStackTemplate stack) {
        this.type = type;
        this.stack = stack;
    }

    /** Drawn from one of the item. */
    public ItemParticleOption(ParticleType<ItemParticleOption> type, Item item) {
        this(type, new ItemStackTemplate(item, 1));
    }

    @Override
    public ParticleType<ItemParticleOption> getType() {
        return type;
    }
}
