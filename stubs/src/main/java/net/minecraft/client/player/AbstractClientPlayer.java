/*
 * Stand-in for Minecraft's client-side player (net.minecraft.client.player.AbstractClientPlayer), reduced to what the mod calls.
 */
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Gives every player one default skin, unlike Minecraft's per-player skin.
 */
public abstract class AbstractClientPlayer extends Player {
    private final PlayerSkin skin = DefaultPlayerSkin.getDefaultSkin();

    protected AbstractClientPlayer(ClientLevel level, String name) {
        super(level, name);
    }

    public PlayerSkin getSkin() {
        return skin;
    }
}
