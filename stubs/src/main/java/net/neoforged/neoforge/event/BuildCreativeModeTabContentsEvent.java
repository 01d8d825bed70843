/*
 * Stand-in for NeoForge's creative tab contents event (net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent), reduced to what the mod calls.
 */
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class BuildCreativeModeTabContentsEvent extends Event {
}
