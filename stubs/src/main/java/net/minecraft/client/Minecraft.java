/*
 * Stand-in for Minecraft's client instance (net.minecraft.client.Minecraft), reduced to what the mod calls.
 */
package net.minecraft.client;

public class Minecraft {
}
