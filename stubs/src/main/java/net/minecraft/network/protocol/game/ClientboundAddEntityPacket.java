/*
 * Stand-in for Minecraft's spawn packet (net.minecraft.network.protocol.game.ClientboundAddEntityPacket):
 * what a client learns of a new entity: its id, UUID, position, rotation (yaw and pitch, in
 * degrees) and velocity. Nothing is sent over a network.
 */
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClientboundAddEntityPacket {

    private final int id;
    private final UUID uuid;
    private final double x;
    private final double y;
    private final double z;
    private final float yRot;
    private final float xRot;
    private final Vec3 movement;

    public ClientboundAddEntityPacket(Entity entity) {
        this.id = entity.getId();
        this.uuid = entity.getUUID();
        this.x = entity.getX();
        this.y = entity.getY();
        this.z = entity.getZ();
        this.yRot = entity.getYRot();
        this.xRot = entity.getXRot();
        this.movement = entity.getDeltaMovement();
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public Vec3 getMovement() {
        return movement;
    }
}
