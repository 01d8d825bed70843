/*
 * Stand-in for Minecraft's save-data writer (net.minecraft.world.level.storage.ValueOutput), reduced to what the mod calls.
 */
package net.minecraft.world.level.storage;

public interface ValueOutput {
}
