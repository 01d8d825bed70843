/*
 * Stand-in for Minecraft's player (net.minecraft.world.entity.player.Player), reduced to what the mod calls.
 */
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;

public abstract class Player extends LivingEntity {
}
