/*
 * Stand-in for Minecraft's save-data reader (net.minecraft.world.level.storage.ValueInput), reduced to what the mod calls.
 */
package net.minecraft.world.level.storage;

public interface ValueInput {
}
