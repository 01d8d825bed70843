/*
 * Stand-in for Minecraft's entity event ids (net.minecraft.world.entity.EntityEvent), reduced to what the mod calls.
 * Ids an entity broadcasts to the clients with Level.broadcastEntityEvent.
 */
package net.minecraft.world.entity;

public final class EntityEvent {
    /** The puff of smoke when a dead entity is removed. */
    public static final byte POOF = 60;

    private EntityEvent() {
    }
}
