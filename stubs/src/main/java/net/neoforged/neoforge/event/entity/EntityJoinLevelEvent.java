/*
 * Stand-in for NeoForge's entity-join event (net.neoforged.neoforge.event.entity.EntityJoinLevelEvent), reduced to what the mod calls.
 */
package net.neoforged.neoforge.event.entity;

import net.neoforged.bus.api.ICancellableEvent;

public class EntityJoinLevelEvent extends EntityEvent implements ICancellableEvent {
}
