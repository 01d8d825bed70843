/*
 * Stand-in for Minecraft's client world (net.minecraft.client.multiplayer.ClientLevel): the
 * client's view of a level. With no network between them it reads the server level's own blocks,
 * entities and clock.
 */
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {

    public ClientLevel(Level shown) {
        super(shown, true);
    }
}
