/*
 * Stand-in for Minecraft's boat (net.minecraft.world.entity.vehicle.boat.AbstractBoat): the base
 * of boats, entities players ride on water.
 */
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractBoat extends Entity {

    protected AbstractBoat(EntityType<? extends AbstractBoat> type, Level level) {
        super(type, level);
    }
}
