/*
 * Stand-in for NeoForge's death event (net.neoforged.neoforge.event.entity.living.LivingDeathEvent), reduced to what the mod calls.
 */
package net.neoforged.neoforge.event.entity.living;

import net.neoforged.bus.api.ICancellableEvent;

public class LivingDeathEvent extends LivingEvent implements ICancellableEvent {
}
