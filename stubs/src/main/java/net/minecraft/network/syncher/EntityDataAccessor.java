/*
 * Stand-in for Minecraft's synced-data key (net.minecraft.network.syncher.EntityDataAccessor), reduced to what the mod calls.
 */
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
