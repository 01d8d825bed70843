/*
 * Stand-in for NeoForge's player tick events (net.neoforged.neoforge.event.tick.PlayerTickEvent), reduced to what the mod calls.
 */
package net.neoforged.neoforge.event.tick;

import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public abstract class PlayerTickEvent extends PlayerEvent {
    public static class Post extends PlayerTickEvent {
    }
}
