/*
 * Stand-in for Minecraft's server world (net.minecraft.server.level.ServerLevel), reduced to what the mod calls.
 */
package net.minecraft.server.level;

import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
}
