/*
 * Stand-in for Minecraft's movement causes (net.minecraft.world.entity.MoverType), reduced to what the mod calls.
 */
package net.minecraft.world.entity;

public enum MoverType {
    SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER
}
