/*
 * Stand-in for Minecraft's entity poses (net.minecraft.world.entity.Pose), reduced to what the mod calls.
 */
package net.minecraft.world.entity;

public enum Pose {
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING, LONG_JUMPING, DYING
}
