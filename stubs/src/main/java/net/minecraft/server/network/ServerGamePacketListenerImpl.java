/*
 * Stand-in for Minecraft's server side of a player's connection
 * (net.minecraft.server.network.ServerGamePacketListenerImpl). There is no network: it carries out
 * what the server tells the player's client, runs the commands the player types, and knows that
 * client when the player plays on one in this process.
 */
package net.minecraft.server.network;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;
    private @Nullable ClientPacketListener client;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** The client the player plays on, or null when it has none (a test's player, say). */
    public @Nullable ClientPacketListener client() {
        return client;
    }

    public void setClient(@Nullable ClientPacketListener client) {
        this.client = client;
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
