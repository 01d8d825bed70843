/*
 * Stand-in for Minecraft's GameTest failure (net.minecraft.gametest.framework.GameTestAssertException), reduced to what the mod calls.
 */
package net.minecraft.gametest.framework;

public class GameTestAssertException extends RuntimeException {
}
