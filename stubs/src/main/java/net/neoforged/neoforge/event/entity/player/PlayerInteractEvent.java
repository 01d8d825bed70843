/*
 * Stand-in for NeoForge's interaction events (net.neoforged.neoforge.event.entity.player.PlayerInteractEvent), reduced to what the mod calls.
 */
package net.neoforged.neoforge.event.entity.player;

import net.neoforged.bus.api.ICancellableEvent;

public abstract class PlayerInteractEvent extends PlayerEvent {
    public static class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent {
    }
}
