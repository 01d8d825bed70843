/*
 * Stand-in for NeoForge's GUI overlay events (net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent), reduced to what the mod calls.
 */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class CustomizeGuiOverlayEvent extends Event {
    public static class BossEventProgress extends CustomizeGuiOverlayEvent implements ICancellableEvent {
    }
}
