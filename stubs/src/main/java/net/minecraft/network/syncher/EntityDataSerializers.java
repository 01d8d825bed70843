/*
 * Stand-in for Minecraft's synced-data serializers (net.minecraft.network.syncher.EntityDataSerializers), reduced to what the mod calls.
 */
package net.minecraft.network.syncher;

public final class EntityDataSerializers {
}
