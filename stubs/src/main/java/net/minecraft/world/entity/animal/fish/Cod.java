/*
 * Stand-in for Minecraft's cod (net.minecraft.world.entity.animal.fish.Cod): a small fish.
 */
package net.minecraft.world.entity.animal.fish;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * This class extends PathfinderMob directly, unlike Minecraft's cod, which is a schooling fish.
 */
public class Cod extends PathfinderMob {

    public Cod(EntityType<? extends Cod> type, Level level) {
        super(type, level);
    }

    /** A small fish with little health. */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 3.0).add(Attributes.MOVEMENT_SPEED, 0.3);
    }
}
