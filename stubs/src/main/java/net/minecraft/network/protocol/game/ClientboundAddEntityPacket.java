/*
 * Stand-in for Minecraft's spawn packet (net.minecraft.network.protocol.game.ClientboundAddEntityPacket):
 * what a client learns of a new entity, here only its id (nothing is sent over a network).
 */
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;

public class ClientboundAddEntityPacket {

    private final int id;

    public ClientboundAddEntityPacket(Entity entity) {
        this.id = entity.getId();
    }

    public int getId() {
        return id;
    }
}
