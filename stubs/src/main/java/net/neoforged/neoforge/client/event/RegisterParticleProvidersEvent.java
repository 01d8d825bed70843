/*
 * Stand-in for NeoForge's particle provider registration (net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent), reduced to what the mod calls.
 */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class RegisterParticleProvidersEvent extends Event {
}
