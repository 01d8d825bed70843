/*
 * Stand-in for Minecraft's game rules (net.minecraft.world.level.gamerules.GameRules), reduced to what the mod calls.
 */
package net.minecraft.world.level.gamerules;

public class GameRules {
}
