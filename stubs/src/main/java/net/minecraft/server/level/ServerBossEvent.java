/*
 * Stand-in for Minecraft's server boss bar (net.minecraft.server.level.ServerBossEvent), reduced to what the mod calls.
 */
package net.minecraft.server.level;

import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
}
