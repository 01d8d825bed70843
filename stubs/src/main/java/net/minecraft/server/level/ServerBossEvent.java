/*
 * Stand-in for Minecraft's server boss bar (net.minecraft.server.level.ServerBossEvent): a boss bar
 * with the set of players it is shown to. A player added gets the bar on the client it plays on,
 * a player removed loses it, and every change to the bar reaches each player's client.
 */
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {

    private final Set<ServerPlayer> players = new LinkedHashSet<>();

    public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        super(id, name, color, overlay);
    }

    public void addPlayer(ServerPlayer player) {
        if (players.add(player)) send(player, ClientPacketListener::handleBossEventAdd);
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player)) send(player, ClientPacketListener::handleBossEventRemove);
    }

    @Override
    public void setName(Component name) {
        super.setName(name);
        broadcast();
    }

    @Override
    public void setProgress(float progress) {
        super.setProgress(progress);
        broadcast();
    }

    @Override
    public void setColor(BossBarColor color) {
        super.setColor(color);
        broadcast();
    }

    @Override
    public void setOverlay(BossBarOverlay overlay) {
        super.setOverlay(overlay);
        broadcast();
    }

    @Override
    public void setDarkenScreen(boolean darkenScreen) {
        super.setDarkenScreen(darkenScreen);
        broadcast();
    }

    @Override
    public void setCreateWorldFog(boolean createWorldFog) {
        super.setCreateWorldFog(createWorldFog);
        broadcast();
    }

    private void broadcast() {
        for (ServerPlayer player : players) send(player, ClientPacketListener::handleBossEventUpdate);
    }

    private void send(ServerPlayer player, BiConsumer<ClientPacketListener, BossEvent> handler) {
        ClientPacketListener client = player.connection.client();
        if (client != null) handler.accept(client, this);
    }
}
