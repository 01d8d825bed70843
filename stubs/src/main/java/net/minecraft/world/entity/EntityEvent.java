/*
 * Stand-in for Minecraft's entity event ids (net.minecraft.world.entity.EntityEvent), reduced to what the mod calls.
 */
package net.minecraft.world.entity;

public final class EntityEvent {
}
