/*
 * Stand-in for Minecraft's spawn packet (net.minecraft.network.protocol.game.ClientboundAddEntityPacket), reduced to what the mod calls.
 */
package net.minecraft.network.protocol.game;

public class ClientboundAddEntityPacket {
}
