/*
 * Stand-in for NeoForge's entity event base (net.neoforged.neoforge.event.entity.EntityEvent), reduced to what the mod calls.
 */
package net.neoforged.neoforge.event.entity;

import net.neoforged.bus.api.Event;

public abstract class EntityEvent extends Event {
}
