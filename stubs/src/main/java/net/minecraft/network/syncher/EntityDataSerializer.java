/*
 * Stand-in for Minecraft's synced-data serializer (net.minecraft.network.syncher.EntityDataSerializer), reduced to what the mod calls.
 */
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
