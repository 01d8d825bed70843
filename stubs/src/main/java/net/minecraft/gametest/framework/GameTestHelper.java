/*
 * Stand-in for Minecraft's GameTest helper (net.minecraft.gametest.framework.GameTestHelper), reduced to what the mod calls.
 */
package net.minecraft.gametest.framework;

public class GameTestHelper {
}
