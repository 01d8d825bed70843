/*
 * Stand-in for Minecraft's other players as a client sees them (net.minecraft.client.player.RemotePlayer):
 * the client's copy of another server player.
 */
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(ClientLevel level, String name) {
        super(level, name);
    }
}
