/*
 * Stand-in for NeoForge's player event base (net.neoforged.neoforge.event.entity.player.PlayerEvent), reduced to what the mod calls.
 */
package net.neoforged.neoforge.event.entity.player;

import net.neoforged.neoforge.event.entity.living.LivingEvent;

public abstract class PlayerEvent extends LivingEvent {
}
