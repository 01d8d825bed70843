/*
 * Stand-in for Minecraft's synced-data serializer (net.minecraft.network.syncher.EntityDataSerializer):
 * names the kind of value a synced-data entry holds. Nothing is sent over a network in the
 * stand-in, so it carries no encoding.
 */
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
