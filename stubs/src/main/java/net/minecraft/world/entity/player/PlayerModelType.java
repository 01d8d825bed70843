/*
 * Stand-in for Minecraft's arm widths (net.minecraft.world.entity.player.PlayerModelType), reduced to what the mod calls.
 */
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    SLIM, WIDE
}
