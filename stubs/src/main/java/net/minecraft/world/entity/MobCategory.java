/*
 * Stand-in for Minecraft's spawn categories (net.minecraft.world.entity.MobCategory), reduced to what the mod calls.
 */
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER, CREATURE, AMBIENT, AXOLOTLS, UNDERGROUND_WATER_CREATURE, WATER_CREATURE, WATER_AMBIENT, MISC
}
