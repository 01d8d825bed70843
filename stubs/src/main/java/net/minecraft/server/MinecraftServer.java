/*
 * Stand-in for Minecraft's server (net.minecraft.server.MinecraftServer), reduced to what the mod calls.
 */
package net.minecraft.server;

public class MinecraftServer {
}
