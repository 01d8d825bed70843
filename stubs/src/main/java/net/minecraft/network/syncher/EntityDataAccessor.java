/*
 * Stand-in for Minecraft's synced-data key (net.minecraft.network.syncher.EntityDataAccessor): the
 * id of one synced value and the kind of value it holds.
 */
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
