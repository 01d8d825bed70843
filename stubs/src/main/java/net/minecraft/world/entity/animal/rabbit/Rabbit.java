/*
 * Stand-in for Minecraft's rabbit (net.minecraft.world.entity.animal.rabbit.Rabbit): a small
 * animal. Its age is taken and not kept: nothing in the stand-in grows up or reads it.
 */
package net.minecraft.world.entity.animal.rabbit;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Rabbit extends PathfinderMob {

    public Rabbit(EntityType<? extends Rabbit> type, Level level) {
        super(type, level);
    }

    /** A small animal with little health. */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 3.0).add(Attributes.MOVEMENT_SPEED, 0.3);
    }

    /** The age in ticks (negative while a baby, 0 or more when grown). */
    public void setAge(int age) {
    }
}
