/*
 * Stand-in for NeoForge's command registration event (net.neoforged.neoforge.event.RegisterCommandsEvent), reduced to what the mod calls.
 */
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class RegisterCommandsEvent extends Event {
}
