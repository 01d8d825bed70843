/*
 * Stand-in for Minecraft's entity types (net.minecraft.world.entity.EntityTypes), reduced to what the mod calls.
 */
package net.minecraft.world.entity;

public final class EntityTypes {
}
