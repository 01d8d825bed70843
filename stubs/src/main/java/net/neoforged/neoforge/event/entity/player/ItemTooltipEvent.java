/*
 * Stand-in for NeoForge's tooltip event (net.neoforged.neoforge.event.entity.player.ItemTooltipEvent), reduced to what the mod calls.
 */
package net.neoforged.neoforge.event.entity.player;

public class ItemTooltipEvent extends PlayerEvent {
}
