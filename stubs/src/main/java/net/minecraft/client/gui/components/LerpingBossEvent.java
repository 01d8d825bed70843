/*
 * Stand-in for Minecraft's client-side boss bar (net.minecraft.client.gui.components.LerpingBossEvent), reduced to what the mod calls.
 */
package net.minecraft.client.gui.components;

import net.minecraft.world.BossEvent;

public class LerpingBossEvent extends BossEvent {
}
