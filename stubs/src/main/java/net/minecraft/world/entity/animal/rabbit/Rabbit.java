/*
 * Stand-in for Minecraft's rabbit (net.minecraft.world.entity.animal.rabbit.Rabbit): a small animal
 * with an age in ticks (negative while a baby, 0 or more when grown).
 */
package net.minecraft.world.entity.animal.rabbit;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Rabbit extends PathfinderMob {

    private int age;

    public Rabbit(EntityType<? extends Rabbit> type, Level level) {
        super(type, level);
    }

    /** A small animal with little health. */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 3.0).add(Attributes.MOVEMENT_SPEED, 0.3);
    }

    public void setAge(int age) {
        this.age = age;
    }
}
