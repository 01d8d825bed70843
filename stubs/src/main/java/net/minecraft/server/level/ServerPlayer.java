/*
 * Stand-in for Minecraft's server player (net.minecraft.server.level.ServerPlayer), reduced to what the mod calls.
 * A player on the server, with the command permissions the server grants it (none, unless made
 * an operator), the chat lines the server has sent it and its item use (gameMode).
 */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection;
    /** How the player's item use reaches the items. */
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    private PermissionSet permissions = PermissionSet.NO_PERMISSIONS;
    private final List<Component> chat = new ArrayList<>();

    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    /** What the server's operator list grants this player. */
    public void setPermissions(PermissionSet permissions) {
        this.permissions = permissions;
    }

    /** Shows a line in the player's chat. */
    public void sendSystemMessage(Component message) {
        chat.add(message);
    }

    /** The lines shown in the player's chat, oldest first. */
    public List<Component> getChat() {
        return Collections.unmodifiableList(chat);
    }

    /** A command source that runs as this player, with its permissions; feedback goes to its chat. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this::sendSystemMessage, this, ((ServerLevel) level()).getServer(), permissions);
    }
}
