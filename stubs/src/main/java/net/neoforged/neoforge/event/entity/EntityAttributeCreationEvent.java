/*
 * Stand-in for NeoForge's attribute registration event (net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent), reduced to what the mod calls.
 */
package net.neoforged.neoforge.event.entity;

import net.neoforged.bus.api.Event;

public class EntityAttributeCreationEvent extends Event {
}
