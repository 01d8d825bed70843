/*
 * Stand-in for Minecraft's player-face GUI helper (net.minecraft.client.gui.components.PlayerFaceExtractor), reduced to what the mod calls.
 */
package net.minecraft.client.gui.components;

public final class PlayerFaceExtractor {
}
