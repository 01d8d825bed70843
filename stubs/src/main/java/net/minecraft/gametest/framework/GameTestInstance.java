/*
 * Stand-in for Minecraft's GameTest (net.minecraft.gametest.framework.GameTestInstance), reduced to what the mod calls.
 */
package net.minecraft.gametest.framework;

public abstract class GameTestInstance {
}
