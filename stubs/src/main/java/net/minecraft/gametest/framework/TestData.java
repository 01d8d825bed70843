/*
 * Stand-in for Minecraft's GameTest settings (net.minecraft.gametest.framework.TestData), reduced to what the mod calls.
 */
package net.minecraft.gametest.framework;

public record TestData<E>() {
}
