/*
 * Stand-in for Minecraft's spawn egg (net.minecraft.world.item.SpawnEggItem): an item standing for
 * an entity type, given by Item.Properties.spawnEgg.
 */
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;

public class SpawnEggItem extends Item {

    public SpawnEggItem(Properties properties) {
        super(properties);
    }

    public EntityType<?> getType() {
        return getSpawnEggType();
    }
}
