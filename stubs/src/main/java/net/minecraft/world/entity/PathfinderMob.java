/*
 * Stand-in for Minecraft's pathfinding mob (net.minecraft.world.entity.PathfinderMob), reduced to what the mod calls.
 */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
}
