/*
 * Stand-in for Minecraft's function-backed GameTest (net.minecraft.gametest.framework.FunctionGameTestInstance), reduced to what the mod calls.
 */
package net.minecraft.gametest.framework;

public class FunctionGameTestInstance extends GameTestInstance {
}
