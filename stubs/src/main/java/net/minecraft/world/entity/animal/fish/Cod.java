/*
 * Stand-in for Minecraft's cod (net.minecraft.world.entity.animal.fish.Cod): a small fish.
 */
package net.minecraft.world.entity.animal.fish;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Cod extends PathfinderMob {

    public Cod(EntityType<? extends Cod> type, Level level) {
        super(type, level);
    }
}
