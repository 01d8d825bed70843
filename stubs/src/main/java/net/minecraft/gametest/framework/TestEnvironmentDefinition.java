/*
 * Stand-in for Minecraft's GameTest environment (net.minecraft.gametest.framework.TestEnvironmentDefinition), reduced to what the mod calls.
 */
package net.minecraft.gametest.framework;

public interface TestEnvironmentDefinition<S> {
}
