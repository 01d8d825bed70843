/*
 * Stand-in for Minecraft's entity reference by UUID (net.minecraft.world.entity.EntityReference), reduced to what the mod calls.
 */
package net.minecraft.world.entity;

public final class EntityReference<T> {
}
