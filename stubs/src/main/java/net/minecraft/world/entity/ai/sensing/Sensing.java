/*
 * Stand-in for Minecraft's line-of-sight cache (net.minecraft.world.entity.ai.sensing.Sensing):
 * answers whether its mob can see an entity, by asking the mob.
 */
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class Sensing {

    private final Mob mob;

    public Sensing(Mob mob) {
        this.mob = mob;
    }

    public boolean hasLineOfSight(Entity entity) {
        return mob.hasLineOfSight(entity);
    }
}
