/*
 * Stand-in for Minecraft's client-side boss bar (net.minecraft.client.gui.components.LerpingBossEvent):
 * the client's copy of a boss event, read by the overlay. The stand-in shows a new progress at
 * once rather than easing toward it.
 */
package net.minecraft.client.gui.components;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class LerpingBossEvent extends BossEvent {
    public LerpingBossEvent(UUID id, Component name, float progress, BossBarColor color, BossBarOverlay overlay,
            boolean darkenScreen, boolean createWorldFog) {
        super(id, name, color, overlay);
        setProgress(progress);
        setDarkenScreen(darkenScreen);
        setCreateWorldFog(createWorldFog);
    }
}
