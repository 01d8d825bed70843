/*
 * Stand-in for Minecraft's server side of a player's connection
 * (net.minecraft.server.network.ServerGamePacketListenerImpl). There is no network: it carries out
 * what the server tells the player's client, and runs the commands the player types.
 */
package net.minecraft.server.network;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** A command the player typed in chat (without its slash), run as the player. */
    public void handleChatCommand(String command) {
        MinecraftServer server = ((ServerLevel) player.level()).getServer();
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    /** Moves the player to the position with the rotation. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.snapTo(x, y, z, yRot, xRot);
    }
}
