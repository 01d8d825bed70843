/*
 * Stand-in for Minecraft's client world (net.minecraft.client.multiplayer.ClientLevel), reduced to what the mod calls.
 */
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
}
