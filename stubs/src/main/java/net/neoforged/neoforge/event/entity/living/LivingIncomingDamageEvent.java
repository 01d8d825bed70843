/*
 * Stand-in for NeoForge's incoming-damage event (net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent), reduced to what the mod calls.
 */
package net.neoforged.neoforge.event.entity.living;

import net.neoforged.bus.api.ICancellableEvent;

public class LivingIncomingDamageEvent extends LivingEvent implements ICancellableEvent {
}
