/*
 * Stand-in for NeoForge's client tick event (net.neoforged.neoforge.client.event.ClientTickEvent), reduced to what the mod calls.
 */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    public static class Post extends ClientTickEvent {
    }
}
