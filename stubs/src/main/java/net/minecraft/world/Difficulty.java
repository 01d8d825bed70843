/*
 * Stand-in for Minecraft's difficulty (net.minecraft.world.Difficulty): how hard a world is set.
 */
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}
