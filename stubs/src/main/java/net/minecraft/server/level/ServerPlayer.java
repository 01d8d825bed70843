/*
 * Stand-in for Minecraft's server player (net.minecraft.server.level.ServerPlayer), reduced to what the mod calls.
 */
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection;

    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    /**
     * A command source that runs as this player, with a plain player's permissions. There is no
     * chat to show its feedback in, so the feedback goes nowhere.
     */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(message -> { }, this, ((ServerLevel) level()).getServer(),
                PermissionSet.NO_PERMISSIONS);
    }
}
