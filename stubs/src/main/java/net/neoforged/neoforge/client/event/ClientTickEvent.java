/*
 * Stand-in for NeoForge's client tick events (net.neoforged.neoforge.client.event.ClientTickEvent),
 * posted on the game bus; Post follows each client tick.
 */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    public static class Post extends ClientTickEvent {
    }
}
