/*
 * Stand-in for NeoForge's GameTest registration event (net.neoforged.neoforge.event.RegisterGameTestsEvent), reduced to what the mod calls.
 */
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class RegisterGameTestsEvent extends Event {
}
