/*
 * Stand-in for NeoForge's renderer registration events (net.neoforged.neoforge.client.event.EntityRenderersEvent), reduced to what the mod calls.
 */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class EntityRenderersEvent extends Event {
    public static class RegisterRenderers extends EntityRenderersEvent {
    }
}
