/*
 * Stand-in for Minecraft's lit TNT (net.minecraft.world.entity.item.PrimedTnt): TNT with its fuse in
 * ticks (80 when lit) and whoever lit it. Burning down and exploding come with the world's
 * ticking rules.
 */
package net.minecraft.world.entity.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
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

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }
}
