/*
 * Stand-in for Minecraft's boat (net.minecraft.world.entity.vehicle.boat.AbstractBoat), reduced to what the mod calls.
 */
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.entity.Entity;

public abstract class AbstractBoat extends Entity {
}
