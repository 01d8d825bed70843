/*
 * Stand-in for Minecraft's game modes (net.minecraft.world.level.GameType), reduced to what the mod calls.
 */
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
