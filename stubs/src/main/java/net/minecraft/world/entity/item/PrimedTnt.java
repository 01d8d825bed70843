/*
 * Stand-in for Minecraft's lit TNT (net.minecraft.world.entity.item.PrimedTnt): TNT with its fuse in
 * ticks (80 when lit) and whoever lit it, for the mod's checks of the entities it meets. The
 * stand-in has no entity type for it and nothing lights TNT, so none is ever in a level; its fuse
 * does not burn down and it never explodes.
 */
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public class PrimedTnt extends Entity {

    private int fuse = 80;
    private @Nullable LivingEntity owner;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }

    public int getFuse() {
        return fuse;
    }

    /** Whoever lit it, or null. */
    public @Nullable LivingEntity getOwner() {
        return owner;
    }
}
