/*
 * Stand-in for Minecraft's server player (net.minecraft.server.level.ServerPlayer), reduced to what the mod calls.
 */
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
}
