/*
 * Stand-in for Minecraft's client-side player (net.minecraft.client.player.AbstractClientPlayer), reduced to what the mod calls.
 */
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
}
