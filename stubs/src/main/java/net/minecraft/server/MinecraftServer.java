/*
 * Stand-in for Minecraft's server (net.minecraft.server.MinecraftServer): holds the server's
 * commands. Running levels and tests comes with later work.
 */
package net.minecraft.server;

import net.minecraft.commands.Commands;

public class MinecraftServer {

    private final Commands commands;

    public MinecraftServer(Commands commands) {
        this.commands = commands;
    }

    public Commands getCommands() {
        return commands;
    }
}
