/*
 * Stand-in for Minecraft's command source (net.minecraft.commands.CommandSourceStack): who runs a
 * command (an entity or none), on which server, with which permissions, and where its feedback
 * goes. The with* methods return changed copies.
 */
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

public class CommandSourceStack {

    private final Consumer<Component> output;
    private final @Nullable Entity entity;
    private final MinecraftServer server;
    private final PermissionSet permissions;
    private final boolean silent;

    /** The output receives each feedback message the command sends. */
    public CommandSourceStack(Consumer<Component> output, @Nullable Entity entity, MinecraftServer server,
            PermissionSet permissions) {
        this(output, entity, server, permissions, false);
    }

    private CommandSourceStack(Consumer<Component> output, @Nullable Entity entity, MinecraftServer server,
            PermissionSet permissions, boolean silent) {
        this.output = output;
        this.entity = entity;
        this.server = server;
        this.permissions = permissions;
        this.silent = silent;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** The entity running the command, or null for the server console. */
    public @Nullable Entity getEntity() {
        return entity;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(output, entity, server, permissions, true);
    }

    public CommandSourceStack withPermission(PermissionSet permissions) {
        return new CommandSourceStack(output, entity, server, permissions, silent);
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (!silent) output.accept(message.get());
    }

    public void sendFailure(Component message) {
        if (!silent) output.accept(message);
    }
}
