/*
 * Stand-in for NeoForge's living-entity event base (net.neoforged.neoforge.event.entity.living.LivingEvent), reduced to what the mod calls.
 */
package net.neoforged.neoforge.event.entity.living;


public abstract class LivingEvent extends EntityEvent {
}
