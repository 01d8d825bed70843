/*
 * Stand-in for Minecraft's default skins (net.minecraft.client.resources.DefaultPlayerSkin), reduced to what the mod calls.
 */
package net.minecraft.client.resources;

public final class DefaultPlayerSkin {
}
