/*
 * Stand-in for Minecraft's entity (net.minecraft.world.entity.Entity), reduced to what the mod calls.
 */
package net.minecraft.world.entity;

public abstract class Entity {
    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }
}
