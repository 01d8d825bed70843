/*
 * Stand-in for Minecraft's server side of a player's connection
 * (net.minecraft.server.network.ServerGamePacketListenerImpl). There is no network: it only
 * carries out what the server tells the player's client.
 */
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** Moves the player to the position with the rotation. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.snapTo(x, y, z, yRot, xRot);
    }
}
