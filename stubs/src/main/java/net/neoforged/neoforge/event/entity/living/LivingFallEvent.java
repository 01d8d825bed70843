/*
 * Stand-in for NeoForge's fall event (net.neoforged.neoforge.event.entity.living.LivingFallEvent), reduced to what the mod calls.
 */
package net.neoforged.neoforge.event.entity.living;

import net.neoforged.bus.api.ICancellableEvent;

public class LivingFallEvent extends LivingEvent implements ICancellableEvent {
}
