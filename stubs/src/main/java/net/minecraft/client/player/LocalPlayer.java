/*
 * Stand-in for Minecraft's player of this client (net.minecraft.client.player.LocalPlayer): the
 * client's copy of the connection's server player, the one the client sees the world as.
 */
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, String name) {
        super(level, name);
    }
}
