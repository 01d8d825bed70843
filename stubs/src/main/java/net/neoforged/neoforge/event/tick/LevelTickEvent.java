/*
 * Stand-in for NeoForge's level tick events (net.neoforged.neoforge.event.tick.LevelTickEvent), reduced to what the mod calls.
 */
package net.neoforged.neoforge.event.tick;

import net.neoforged.bus.api.Event;

public abstract class LevelTickEvent extends Event {
    public static class Post extends LevelTickEvent {
    }
}
