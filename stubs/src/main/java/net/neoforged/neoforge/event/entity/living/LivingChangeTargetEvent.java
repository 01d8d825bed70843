/*
 * Stand-in for NeoForge's target-change event (net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent), reduced to what the mod calls.
 */
package net.neoforged.neoforge.event.entity.living;

import net.neoforged.bus.api.ICancellableEvent;

public class LivingChangeTargetEvent extends LivingEvent implements ICancellableEvent {
}
